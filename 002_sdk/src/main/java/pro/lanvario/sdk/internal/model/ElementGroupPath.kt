/*
 * Pairs an anchor id with an element group id as one key.
 */
package pro.lanvario.sdk.internal.model

internal data class ElementGroupPath(
    val anchorId: AnchorId,
    val elementGroupId: ElementGroupId
)
