/*
 * Lists the changes an AR scene can receive as a closed set of add and remove cases for groups,
 * focal points and elements, each addressed by an ElementGroupPath, so a `when` over them can be
 * exhaustive.
 */
package pro.lanvario.sdk.internal.model

import io.reactivex.Observable
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.model.proto.Presentation

internal sealed class ArSceneUpdate {
    data class AddGroup(
        val path: ElementGroupPath,
        val offset: Transform? = null
    ) : ArSceneUpdate()
    data class RemoveGroup(val path: ElementGroupPath): ArSceneUpdate()

    data class AddFocalPoint(val path: ElementGroupPath, val focalPoint: Point): ArSceneUpdate()
    data class RemoveFocalPoint(val path: ElementGroupPath): ArSceneUpdate()

    /**
     * Presentations come as an Observable stream, not as a single value.
     */
    data class AddElement(
        val path: ElementGroupPath,
        val elementId: ElementId,
        val catalogId: CatalogId,
        val presentations: Observable<Presentation>
    ): ArSceneUpdate()
    data class RemoveElement(val path: ElementGroupPath, val elementId: ElementId): ArSceneUpdate()
}
