/*
 * Describes how a room ended: a code plus an optional causing throwable.
 */
package pro.lanvario.sdk.internal.model

data class RoomExit(
    val code: String,
    val cause: Throwable? = null,
)
