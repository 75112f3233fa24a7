/*
 * Typed wrapper for an element group id string, distinct from other ids.
 */
package pro.lanvario.sdk.internal.model

@JvmInline
value class ElementGroupId(val value: String)
