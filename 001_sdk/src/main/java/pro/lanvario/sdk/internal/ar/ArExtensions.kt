/*
 * Narrows Rx streams of WallItem and WallItemEvent down to one kind of payload each: every helper
 * tests the item's type, then casts it to extract the value. Most results wrap the source item or
 * event together with that value in TypedWallItem or TypedWallItemEvent, so subscribers keep both.
 * The two request filters also drop requests lacking a required field. The path property builds
 * the key that filterElementPresentations compares against.
 */
package pro.lanvario.sdk.internal.ar

import io.reactivex.Observable
import pro.lanvario.model.proto.CatalogItem
import pro.lanvario.model.proto.ElementGroup
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.wall.TypedWallItem
import pro.lanvario.sdk.internal.wall.TypedWallItemEvent
import pro.lanvario.sdk.internal.wall.WallItemEvent

/**
 * The cast in map relies on the preceding filter having already checked the type, so the two steps
 * must stay in this order.
 */
internal fun Observable<WallItem>.filterCatalogItems(): Observable<TypedWallItem<CatalogItem>> =
        filter { it.type is WallItem.Type.CatalogItem }
                .map { TypedWallItem(it, (it.type as WallItem.Type.CatalogItem).value) }

internal fun Observable<WallItem>.filterElementGroups(): Observable<TypedWallItem<ElementGroup>> =
        filter { it.type is WallItem.Type.ElementGroup }
                .map { TypedWallItem(it, (it.type as WallItem.Type.ElementGroup).value) }

/**
 * Only groups whose path equals the given one pass, and each is flattened into its elements, so a
 * matching group with three elements emits three presentations and no group wrapper.
 */
internal fun Observable<WallItem>.filterElementPresentations(path: ElementGroupPath?): Observable<ElementGroup.ElementPresentation> =
        filterElementGroups().filter { it.data.path == path }
                .flatMapIterable { it.data.elements }

/**
 * Unlike its siblings, this emits the item's arSessionStatus field rather than the type's value,
 * and does not keep the source item.
 */
@JvmName("filterArSessionStatus")
internal fun Observable<WallItem>.filterArSessionStatus(): Observable<WallItem.ArSessionStatus> =
        filter { it.type is WallItem.Type.ArSessionStatus }
                .map { it.arSessionStatus }

@JvmName("filterArScanningStatus")
internal fun Observable<WallItem>.filterArScanningStatuses(): Observable<TypedWallItem<WallItem.ArScanningStatus>> =
        filter { it.type is WallItem.Type.ArScanningStatus }
                .map { TypedWallItem(it, (it.type as WallItem.Type.ArScanningStatus).value) }

@JvmName("filterArAnchorStatus")
internal fun Observable<WallItem>.filterArAnchorStatuses(): Observable<TypedWallItem<WallItem.ArAnchorStatus>> =
        filter { it.type is WallItem.Type.ArAnchorStatus }
                .map { TypedWallItem(it, (it.type as WallItem.Type.ArAnchorStatus).value) }

/**
 * Requests with a null trackableDefinition are dropped before mapping, so every emitted request
 * carries one.
 */
@JvmName("filterArScanningRequests")
internal fun Observable<WallItemEvent>.filterArScanningRequestEvents(): Observable<TypedWallItemEvent<WallItem.ArScanningRequest>> =
        filter { it.item.type is WallItem.Type.ArScanningRequest }
                .filter { (it.item.type as WallItem.Type.ArScanningRequest).value.trackableDefinition != null }
                .map { TypedWallItemEvent(it, (it.item.type as WallItem.Type.ArScanningRequest).value) }

/**
 * Requests with a null requestedPose are dropped before mapping, so every emitted request carries
 * one.
 */
@JvmName("filterArAnchorRequests")
internal fun Observable<WallItemEvent>.filterArAnchorRequestEvents(): Observable<TypedWallItemEvent<WallItem.ArAnchorRequest>> =
        filter { it.item.type is WallItem.Type.ArAnchorRequest }
                .filter { (it.item.type as WallItem.Type.ArAnchorRequest).value.requestedPose != null }
                .map { TypedWallItemEvent(it, (it.item.type as WallItem.Type.ArAnchorRequest).value) }

// Distinct JVM name: erases to the same signature as the WallItem overload.
@JvmName("filterElementGroupEvents")
internal fun Observable<WallItemEvent>.filterElementGroups(): Observable<TypedWallItemEvent<ElementGroup>> =
        filter { it.item.type is WallItem.Type.ElementGroup }
                .map { TypedWallItemEvent(it, (it.item.type as WallItem.Type.ElementGroup).value) }

/**
 * Wraps the raw anchorId and id values in AnchorId and ElementGroupId.
 */
internal val ElementGroup.path: ElementGroupPath
    get() = ElementGroupPath(
            anchorId = AnchorId(anchorId),
            id = ElementGroupId(id)
    )
