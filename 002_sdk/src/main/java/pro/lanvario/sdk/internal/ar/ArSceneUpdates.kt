/*
 * Turns wall item events carrying element groups into ordered AR scene update commands, and waits
 * for an anchor to reach normal tracking. Adding a group reuses the update diff against an empty
 * ElementGroup, so every element of a new group becomes an AddElement. Elements are matched across
 * versions by id alone, so two null ids count as the same element.
 */
package pro.lanvario.sdk.internal.ar

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.toObservable
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.model.proto.ElementGroup
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.extensions.getPath
import pro.lanvario.sdk.internal.model.AnchorId
import pro.lanvario.sdk.internal.model.ArSceneUpdate
import pro.lanvario.sdk.internal.model.CatalogId
import pro.lanvario.sdk.internal.model.ElementGroupPath
import pro.lanvario.sdk.internal.model.ElementId
import pro.lanvario.sdk.internal.wall.TypedWallItem
import pro.lanvario.sdk.internal.wall.TypedWallItemEvent
import pro.lanvario.sdk.internal.wall.WallItemEvent

/**
 * Each event becomes a finite list that flatMap emits in order; an Updated event whose previous
 * version has no element group makes the !! throw, which errors the whole stream.
 */
internal fun Observable<TypedWallItemEvent<WallItem, ElementGroup>>.toArSceneUpdates(
        path: ElementGroupPath?,
        presentations: Observable<ElementGroup.ElementPresentation>
): Observable<ArSceneUpdate> = when (path) {
    // With no path, every event is dropped and only the source's completion or error passes
    // through.
    null -> ignoreElements().toObservable()
    else -> flatMap { event ->
        when (val wallItemEvent = event.event) {
            is WallItemEvent.Existing,
            is WallItemEvent.Added ->
                event.data.addToArScene(presentations)
            is WallItemEvent.Updated ->
                event.data.updateInArScene(
                        previousVersion = wallItemEvent.previousVersion.elementGroup!!,
                        presentations = presentations
                )
            is WallItemEvent.Removed ->
                event.data.removeFromArScene()
        }.toObservable()
    }
}

/**
 * Emits AddGroup first, then AddFocalPoint if one is set, then the AddElement updates, so
 * consumers see a group before its contents.
 */
private fun ElementGroup.addToArScene(
        presentations: Observable<ElementGroup.ElementPresentation>
) =
        listOf(
                ArSceneUpdate.AddGroup(getPath(), offset),
                focalPoint?.let {
                    ArSceneUpdate.AddFocalPoint(getPath(), it)
                }
        ).filterNotNull() + updateInArScene(
                previousVersion = ElementGroup(),
                presentations = presentations
        )

/**
 * Reverses the order used when adding: the focal point, if any, is removed before its group.
 */
private fun ElementGroup.removeFromArScene() =
        listOf(
                focalPoint?.let {
                    ArSceneUpdate.RemoveFocalPoint(getPath())
                },
                ArSceneUpdate.RemoveGroup(getPath())
        ).filterNotNull()

/**
 * Removals come before additions, and an id present in both versions yields neither; for example,
 * old ids {a, b} and new ids {b, c} give RemoveElement(a) and then AddElement(c).
 */
private fun ElementGroup.updateInArScene(
        previousVersion: ElementGroup,
        presentations: Observable<ElementGroup.ElementPresentation>
): List<ArSceneUpdate> = listOf(
        elementsToRemove(oldElementGroup = previousVersion, newElementGroup = this),
        elementsToAdd(presentations = presentations, oldElementGroup = previousVersion, newElementGroup = this)
).flatten()

/**
 * Each AddElement carries a stream derived from the shared presentations, keeping only entries
 * with a matching element id; a null id becomes an empty ElementId.
 */
private fun elementsToAdd(
        presentations: Observable<ElementGroup.ElementPresentation>,
        oldElementGroup: ElementGroup,
        newElementGroup: ElementGroup
): List<ArSceneUpdate> = newElementGroup.elements.filterNot { elementPresentation ->
    oldElementGroup.elements.any { it.element?.id == elementPresentation.element?.id }
}.map { elementPresentation ->
    ArSceneUpdate.AddElement(
            path = newElementGroup.getPath(),
            elementId = ElementId(elementPresentation.element?.id.orEmpty()),
            catalogId = CatalogId(elementPresentation.element?.catalogId.orEmpty()),
            presentations = presentations.filter { presentation ->
                presentation.element?.id == elementPresentation.element?.id
            }.map { it.presentation }
    )
}


/**
 * Keeps old elements whose id has no match in the new group, using the old group's path.
 */
private fun elementsToRemove(
        oldElementGroup: ElementGroup,
        newElementGroup: ElementGroup
): List<ArSceneUpdate> = oldElementGroup.elements.filterNot { elementPresentation ->
    newElementGroup.elements.any { it.element?.id == elementPresentation.element?.id }
}.map { elementPresentation ->
    ArSceneUpdate.RemoveElement(
            path = oldElementGroup.getPath(),
            elementId = ElementId(elementPresentation.element?.id.orEmpty())
    )
}

/**
 * Completes on the first status for this anchor with NORMAL tracking, skipping all others; if the
 * source ends first, it also completes.
 */
internal fun Observable<TypedWallItem<WallItem, WallItem.ArAnchorStatus>>.waitForActiveAnchor(
        anchorId: AnchorId?
): Completable = when (anchorId) {
    // No anchor, or the on-camera anchor, needs no tracking wait, so this completes at once.
    null, ArController.ON_CAMERA_ANCHOR_ID -> Completable.complete()
    else -> filter { anchorStatus ->
        anchorStatus.data.anchorId == anchorId.value &&
                anchorStatus.data.trackingStatus == AnchorTrackingStatus.NORMAL
    }.firstElement().ignoreElement()
}
