/*
 * A room exit as a code string with an optional cause.
 */
package pro.lanvario.sdk.internal

data class RoomExit(val code: String, val cause: Throwable? = null)
