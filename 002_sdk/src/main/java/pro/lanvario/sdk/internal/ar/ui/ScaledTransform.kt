/*
 * Builds a copy of a presentation's transform with its scale replaced by a given vector, as an
 * RxJava mapping step.
 */
package pro.lanvario.sdk.internal.ar.ui

import io.reactivex.functions.Function
import pro.lanvario.ar.sceneform.math.Vector3
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.sdk.internal.ar.nodes.NodePresentation
import pro.lanvario.sdk.internal.extensions.toList

internal class ScaledTransform(
    private val presentation: NodePresentation
) : Function<Vector3, Transform> {

    /**
     * Only the scale field changes. The vector is turned into a list to fit the transform's scale
     * field.
     */
    override fun apply(scale: Vector3): Transform = presentation.transform
        .copy(scale = scale.toList())
}
