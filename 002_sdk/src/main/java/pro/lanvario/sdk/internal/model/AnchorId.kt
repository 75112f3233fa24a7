package pro.lanvario.sdk.internal.model

/**
 * Wrapper for the ID of an anchor.
 *
 * Marked as inline so the string is unboxed when given as a function parameter.
 */
@JvmInline
internal value class AnchorId(val value: String)
