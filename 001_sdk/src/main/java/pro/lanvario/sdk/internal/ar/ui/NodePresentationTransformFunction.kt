/*
 * Maps a NodePresentation to the Transform to apply to one Node, as an RxJava Function for
 * flatMap-style chaining.
 */
package pro.lanvario.sdk.internal.ar.ui

import com.google.ar.sceneform.Node
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.sdk.internal.ar.nodes.Movie2dNode
import pro.lanvario.sdk.internal.ar.nodes.NodePresentation
import pro.lanvario.sdk.internal.ar.scale

internal class NodePresentationTransformFunction(private val node: Node) : Function<NodePresentation, SingleSource<out Transform>> {
    /**
     * A Movie2dNode has the presentation's scale adjusted by adjustScaleForAspectRatio, and
     * ScaledTransformFunction puts the result back in as the scale; any other node gets the
     * presentation's transform unchanged in an already-completed Single.
     */
    override fun apply(it: NodePresentation): Single<Transform> =
        if (node is Movie2dNode)
            node.adjustScaleForAspectRatio(it.transform.scale())
                .map(ScaledTransformFunction(it))
        else
            Single.just(it.transform)
}
