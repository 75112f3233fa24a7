/*
 * Wraps a string as its own type, usually stored as the bare string.
 */
package pro.lanvario.sdk.internal.ar

@JvmInline
value class AnchorId(val value: String)
