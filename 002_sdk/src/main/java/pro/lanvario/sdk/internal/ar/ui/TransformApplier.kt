/*
 * Applies each transform it receives to one fixed scene node. It is shaped as a plain callback
 * that takes a transform.
 */
package pro.lanvario.sdk.internal.ar.ui

import pro.lanvario.ar.sceneform.Node
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.sdk.internal.extensions.applyTransform

internal class TransformApplier(
    private val node: Node
) : (Transform) -> Unit {

    override fun invoke(transform: Transform) {
        node.applyTransform(transform)
    }
}
