/*
 * Typed room string wrapper; inline, so usually stored as the bare String.
 */
package pro.lanvario.sdk.internal.model

@JvmInline
internal value class RoomStringId(val value: String)
