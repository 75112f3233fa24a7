/*
 * Wraps one Node as a (Transform) -> Unit callback that applies each received Transform to that
 * node.
 */
package pro.lanvario.sdk.internal.ar.ui

import com.google.ar.sceneform.Node
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.sdk.internal.ar.applyTransform

internal class ApplyTransformAction(private val node: Node) : (Transform) -> Unit {
    override fun invoke(it: Transform) {
        node.applyTransform(it)
    }
}
