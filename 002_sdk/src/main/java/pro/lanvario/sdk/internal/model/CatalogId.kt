/*
 * Typed wrapper for a catalog id string, distinct from other ids.
 */
package pro.lanvario.sdk.internal.model

@JvmInline
value class CatalogId(val value: String)
