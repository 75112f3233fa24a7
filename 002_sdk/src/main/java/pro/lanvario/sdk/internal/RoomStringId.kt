/*
 * Type-safe wrapper for a room id string, stored as a plain String where the compiler can inline
 * it.
 */
package pro.lanvario.sdk.internal

@JvmInline
value class RoomStringId(val value: String)
