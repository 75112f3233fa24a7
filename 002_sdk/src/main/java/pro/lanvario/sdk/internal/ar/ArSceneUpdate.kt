package pro.lanvario.sdk.internal.ar

import io.reactivex.Observable
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.model.proto.Presentation

/*
 * Set of update commands for the AR scene.
 */
sealed class ArSceneUpdate {

    /*
     * Add a new element group at the specified path,
     * initialized at the specified offset.
     */
    data class AddGroup(
        val path: ElementGroupPath,
        val offset: Transform? = null,
    ) : ArSceneUpdate()

    /*
     * Remove the specified element group.
     */
    data class RemoveGroup(
        val path: ElementGroupPath,
    ) : ArSceneUpdate()

    /**
     * Attach a focal point to the element group at the specified path; the point is given as a
     * Point.
     */
    data class AddFocalPoint(
        val path: ElementGroupPath,
        val focalPoint: Point,
    ) : ArSceneUpdate()

    /**
     * Clear the focal point of the element group at the specified path, without a RemoveGroup.
     */
    data class RemoveFocalPoint(
        val path: ElementGroupPath,
    ) : ArSceneUpdate()

    /*
     * Add the specified element to an element group.
     */
    data class AddElement(
        val path: ElementGroupPath,
        val elementId: ElementId,
        val catalogId: CatalogId,
        val presentations: Observable<Presentation>
    ) : ArSceneUpdate()

    /*
     * Remove the specified element.
     */
    data class RemoveElement(
        val path: ElementGroupPath,
        val elementId: ElementId,
    ) : ArSceneUpdate()
}
