/*
 * Typed wrapper for an element id string, distinct from other ids.
 */
package pro.lanvario.sdk.internal.model

@JvmInline
value class ElementId(val value: String)
