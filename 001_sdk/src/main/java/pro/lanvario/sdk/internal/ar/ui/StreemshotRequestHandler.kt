/*
 * Forwards each TypedWallItem carrying a StreemshotRequest to fragment.handleStreemshotRequest,
 * without looking at it first.
 */
package pro.lanvario.sdk.internal.ar.ui

import pro.lanvario.model.proto.WallItem.StreemshotRequest
import pro.lanvario.sdk.internal.wall.TypedWallItem

internal class StreemshotRequestHandler(private val fragment: ArFragment) : (TypedWallItem<StreemshotRequest>) -> Unit {
    override fun invoke(it: TypedWallItem<StreemshotRequest>) {
        fragment.handleStreemshotRequest(it)
    }
}
