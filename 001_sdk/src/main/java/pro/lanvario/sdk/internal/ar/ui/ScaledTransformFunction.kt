/*
 * Builds a Transform from the presentation's transform with only the scale replaced by the given
 * Vector3, turned into a list; copy keeps every other field as it was.
 */
package pro.lanvario.sdk.internal.ar.ui

import com.google.ar.sceneform.math.Vector3
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.sdk.internal.ar.nodes.NodePresentation
import pro.lanvario.sdk.internal.ar.toList

internal class ScaledTransformFunction(private val presentation: NodePresentation) :
    Function<Vector3, Transform> {

    override fun apply(scale: Vector3): Transform =
        presentation.transform.copy(
            scale = scale.toList()
        )
}
