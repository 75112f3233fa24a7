/*
 * Turns wall-item streams into AR scene work. One extension waits for an anchor to reach normal
 * tracking. The other maps each element-group event to a list of ArSceneUpdate values. Added or
 * existing groups get group and focal-point additions plus an element diff against an empty group,
 * updates diff old and new element ids, and removals drop the focal point before the group.
 */
package pro.lanvario.sdk.internal.ar

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.toObservable
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.model.proto.ElementGroup
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.wall.TypedWallItem
import pro.lanvario.sdk.internal.wall.TypedWallItemEvent
import pro.lanvario.sdk.internal.wall.WallItemEvent

internal fun Observable<TypedWallItem<WallItem.ArAnchorStatus>>.waitForActiveAnchor(anchorId: String?) =
    when {
        // No anchor, or the on-camera anchor, needs no tracking, so this completes at once.
        anchorId == null || AnchorId(anchorId) == ArController.ON_CAMERA_ANCHOR_ID -> Completable.complete()
        else -> filter {
            // Completes on the first status with this id and NORMAL tracking; if the source ends
            // first, the empty Maybe completes too.
            it.data.anchorId == anchorId && it.data.trackingStatus == AnchorTrackingStatus.NORMAL
        }
            .firstElement()
            .ignoreElement()
    }

internal fun Observable<TypedWallItemEvent<ElementGroup>>.toArSceneUpdates(
    path: ElementGroupPath?,
    presentations: Observable<ElementGroup.ElementPresentation>
): Observable<ArSceneUpdate> = when {
    // With no path nothing is emitted, but completion and errors of the source still pass through.
    path == null -> ignoreElements().toObservable()
    else -> flatMap {
        val arSceneUpdates = when (it.event) {
            is WallItemEvent.Existing, is WallItemEvent.Added -> addToArScene(
                it.data,
                presentations
            )
            is WallItemEvent.Updated -> updateInArScene(
                it.data,
                it.event.previousVersion.elementGroup!!,
                presentations
            )
            is WallItemEvent.Removed -> removeFromArScene(it.data)
        }

        arSceneUpdates.toObservable()
    }
}

/**
 * Diffing against an empty ElementGroup turns every element into an AddElement, listed after
 * AddGroup and AddFocalPoint.
 */
private fun addToArScene(
    elementGroup: ElementGroup,
    presentations: Observable<ElementGroup.ElementPresentation>
) = listOfNotNull(
    ArSceneUpdate.AddGroup(elementGroup.path, elementGroup.offset),
    elementGroup.focalPoint?.let { ArSceneUpdate.AddFocalPoint(elementGroup.path, it) }
).plus(updateInArScene(elementGroup, ElementGroup(), presentations))

/**
 * RemoveFocalPoint is listed before RemoveGroup.
 */
private fun removeFromArScene(
    elementGroup: ElementGroup
) = listOfNotNull(
    elementGroup.focalPoint?.let { ArSceneUpdate.RemoveFocalPoint(elementGroup.path) },
    ArSceneUpdate.RemoveGroup(elementGroup.path)
)

/**
 * Removals come before additions in the returned list.
 */
private fun updateInArScene(
    elementGroup: ElementGroup,
    previousVersion: ElementGroup,
    presentations: Observable<ElementGroup.ElementPresentation>
) = listOf(
    elementsToRemove(previousVersion, elementGroup),
    elementsToAdd(presentations, previousVersion, elementGroup)
).flatten()

/**
 * Elements match by id: old ids {a, b} and new ids {b, c} add only c, whose transform is the
 * presentation stream filtered to c.
 */
private fun elementsToAdd(
    presentations: Observable<ElementGroup.ElementPresentation>,
    oldElementGroup: ElementGroup,
    newElementGroup: ElementGroup
) = newElementGroup.elements.filterNot { new ->
    oldElementGroup.elements.any { old -> old.element?.id == new.element?.id }
}.map { new ->
    ArSceneUpdate.AddElement(
        path = newElementGroup.path,
        elementId = ElementId(new.element?.id ?: ""),
        catalogItemId = CatalogId(new.element?.catalogId ?: ""),
        transform = presentations.filter { it.element?.id == new.element?.id }.map { it.presentation }
    )
}

/**
 * Mirror of elementsToAdd: old ids {a, b} and new ids {b, c} remove only a.
 */
private fun elementsToRemove(
    oldElementGroup: ElementGroup,
    newElementGroup: ElementGroup
) = oldElementGroup.elements.filterNot { old ->
    newElementGroup.elements.any { new -> old.element?.id == new.element?.id }
}.map { old ->
    ArSceneUpdate.RemoveElement(
        path = oldElementGroup.path,
        elementId = ElementId(old.element?.id ?: "")
    )
}
