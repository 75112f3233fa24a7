/*
 * Models a change to the AR node tree as plain data: either adding a node or removing one.
 */
package pro.lanvario.sdk.internal.ar.ui

import io.reactivex.Observable
import pro.lanvario.model.proto.CatalogItem
import pro.lanvario.sdk.internal.ar.nodes.NodePresentation

internal sealed class ArNodeOperation {
    /**
     * Parent is a path of names; catalogItem may be null, and presentations arrive as an Rx
     * stream.
     */
    data class AddNode(
            val parent: List<String>,
            val name: String,
            val type: ArNodeType,
            val catalogItem: CatalogItem?,
            val presentations: Observable<NodePresentation>
    ): ArNodeOperation()

    data class RemoveNode(
            val parent: List<String>,
            val name: String
    ): ArNodeOperation()
}
