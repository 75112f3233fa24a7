/*
 * The coarse orientations that calculateRoundedRotation snaps angles to.
 */
package pro.lanvario.sdk.internal.util

internal enum class Orientation {
    PORTRAIT,
    LANDSCAPE_RIGHT,
    LANDSCAPE_LEFT,
}
