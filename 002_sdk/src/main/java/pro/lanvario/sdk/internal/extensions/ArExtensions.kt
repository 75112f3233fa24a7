/*
 * Narrows an Observable of wall items, or of wall item events, to one payload kind per function.
 * Each function checks the item's type variant, then casts it to read that variant's value. Most
 * functions wrap the value together with its source item or event in TypedWallItem or
 * TypedWallItemEvent. The request filters also drop requests that lack a trackable definition or a
 * requested pose. getPath builds the key that filterElementPresentations compares against.
 */
package pro.lanvario.sdk.internal.extensions

import io.reactivex.Observable
import pro.lanvario.model.proto.ElementGroup
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.model.AnchorId
import pro.lanvario.sdk.internal.model.ElementGroupId
import pro.lanvario.sdk.internal.model.ElementGroupPath
import pro.lanvario.sdk.internal.wall.TypedWallItem
import pro.lanvario.sdk.internal.wall.TypedWallItemEvent
import pro.lanvario.sdk.internal.wall.WallItemEvent

/**
 * This file includes all the extension functions specifically related to AR data in Wall items
 */
internal fun Observable<WallItem>.filterCatalogItems() =
        filter { it.type is WallItem.Type.CatalogItem }
        .map { TypedWallItem(it, (it.type as WallItem.Type.CatalogItem).value) }

/**
 * The filterElementPresentations function builds on this one, so both use the same type check for
 * element groups.
 */
internal fun Observable<WallItem>.filterElementGroups() =
        filter { it.type is WallItem.Type.ElementGroup }
        .map { TypedWallItem(it, (it.type as WallItem.Type.ElementGroup).value) }

/**
 * Keeps only groups whose anchor-and-id path equals path, then emits each element of those groups
 * as a separate item. A group with no elements emits nothing, and a null path matches no group,
 * because getPath never returns null.
 */
internal fun Observable<WallItem>.filterElementPresentations(path : ElementGroupPath?) =
        filterElementGroups()
                .filter { it.data.getPath() == path }
                .flatMapIterable { it.data.elements }

/**
 * Unlike its neighbours, this one reads the item's arSessionStatus field instead of the type's
 * value. It also returns the status without wrapping it.
 */
@JvmName(name = "filterArSessionStatus")
internal fun Observable<WallItem>.filterArSessionStatus(): Observable<WallItem.ArSessionStatus> =
        filter { it.type is WallItem.Type.ArSessionStatus }
                .map<WallItem.ArSessionStatus> { it.arSessionStatus }

@JvmName(name = "filterArScanningStatus")
internal fun Observable<WallItem>.filterArScanningStatus() =
        filter { it.type is WallItem.Type.ArScanningStatus }
                .map { TypedWallItem(it, (it.type as WallItem.Type.ArScanningStatus).value) }

@JvmName(name = "filterArAnchorStatus")
internal fun Observable<WallItem>.filterArAnchorStatus() =
        filter { it.type is WallItem.Type.ArAnchorStatus }
                .map { TypedWallItem(it, (it.type as WallItem.Type.ArAnchorStatus).value) }

/**
 * Works on events, so the type is read through item. Requests with a null trackableDefinition are
 * dropped before wrapping.
 */
@JvmName(name = "filterArScanningRequests")
internal fun Observable<WallItemEvent<WallItem>>.filterArScanningRequests() =
        filter { it.item.type is WallItem.Type.ArScanningRequest }
                .filter { (it.item.type as WallItem.Type.ArScanningRequest).value.trackableDefinition != null }
                .map { TypedWallItemEvent(it, (it.item.type as WallItem.Type.ArScanningRequest).value) }

/**
 * Requests with a null requestedPose are dropped, so every emitted request carries a pose.
 */
@JvmName(name = "filterArAnchorRequests")
internal fun Observable<WallItemEvent<WallItem>>.filterArAnchorRequests() =
        filter { it.item.type is WallItem.Type.ArAnchorRequest }
                .filter { (it.item.type as WallItem.Type.ArAnchorRequest).value.requestedPose != null }
                .map { TypedWallItemEvent(it, (it.item.type as WallItem.Type.ArAnchorRequest).value) }

/**
 * Takes plain items and emits bare request values. It keeps only requests whose anchorId equals
 * the given string exactly.
 */
@JvmName(name = "filterArAnchorRequestsWithPrefix")
internal fun Observable<WallItem>.filterArAnchorRequestsWithPrefix(anchorId : String) =
        filter { it.type is WallItem.Type.ArAnchorRequest }
                .filter { (it.type as WallItem.Type.ArAnchorRequest).value.requestedPose != null }
                .map { (it.type as WallItem.Type.ArAnchorRequest).value }
                .filter { it.anchorId == anchorId}

/**
 * This is the event form of filterElementGroups and does no path filtering.
 */
@JvmName(name = "filterElementGroupEvents")
internal fun Observable<WallItemEvent<WallItem>>.filterElementGroupEvents() =
        filter { it.item.type is WallItem.Type.ElementGroup }
                .map { TypedWallItemEvent(it, (it.item.type as WallItem.Type.ElementGroup).value) }

/**
 * Two groups that share both anchorId and id produce equal paths.
 */
internal fun ElementGroup.getPath() = ElementGroupPath(AnchorId(anchorId), ElementGroupId(id))
