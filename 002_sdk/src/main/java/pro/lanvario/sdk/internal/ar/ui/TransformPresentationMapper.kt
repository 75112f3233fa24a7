/*
 * Turns a node presentation into the transform to apply to a node, as an RxJava flat-map step. For
 * movie nodes, the presentation's scale first goes through the node's aspect-ratio adjustment,
 * which returns a Single. ScaledTransform then puts the adjusted scale back into the transform.
 * All other nodes get the presentation's transform unchanged.
 */
package pro.lanvario.sdk.internal.ar.ui

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.ar.sceneform.Node
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.sdk.internal.ar.nodes.Movie2dNode
import pro.lanvario.sdk.internal.ar.nodes.NodePresentation
import pro.lanvario.sdk.internal.extensions.scale

internal class TransformPresentationMapper(
    private val node: Node
) : Function<NodePresentation, SingleSource<out Transform>> {
    override fun apply(presentation: NodePresentation): Single<out Transform> =
        if (node is Movie2dNode) {
            node.adjustScaleForAspectRatio(presentation.transform.scale())
                .map(ScaledTransform(presentation))
        } else {
            // Single.just emits right away, so non-movie nodes take no asynchronous step.
            Single.just(presentation.transform)
        }
}
