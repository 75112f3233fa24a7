/*
 * Immutable level descriptor, kept by @Keep, pairing a name with an icon and a color.
 */
package pro.lanvario.sdk.internal.logging

import androidx.annotation.Keep

@Keep
data class LogjectLevel (
    val name: String,
    val icon: String,
    val color: String
)
