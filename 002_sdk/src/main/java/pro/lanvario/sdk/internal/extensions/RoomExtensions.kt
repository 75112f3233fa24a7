/*
 * Rx operators that narrow a stream of room wall items to one kind of content, usually pairing
 * each kept item with its unwrapped payload in a TypedWallItem. Most filterX functions start from
 * a raw WallItem stream, while notOwnedBy, requestedOf, requestedFor, thatHaveNotBeenHandled and
 * filterGpsNotFulfilled refine an already typed stream, so they chain after a matching filter.
 * Several filters take the current user and device sids and keep only items tied to exactly that
 * pair. thatHaveNotBeenHandled queries the upload queue on the io scheduler, and
 * filterGpsNotFulfilled looks up the wall's current items for each request.
 */
package pro.lanvario.sdk.internal.extensions

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import pro.lanvario.commons.model.proto.Room
import pro.lanvario.commons.model.proto.RoomInvitation
import pro.lanvario.commons.model.proto.RoomParticipant
import pro.lanvario.model.proto.RoomString
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.upload.db.QueuedFileDao
import pro.lanvario.sdk.internal.upload.model.QueuedFileType
import pro.lanvario.sdk.internal.wall.RoomWall
import pro.lanvario.sdk.internal.wall.TypedWallItem
import pro.lanvario.sdk.internal.wall.WallItemEvent

fun Observable<WallItem>.filterRoomStrings(): Observable<TypedWallItem<WallItem, RoomString>> {
    // The type check in filter is what makes the cast in map safe; every filter-then-map pair
    // below relies on the same ordering.
    return filter { it.type is WallItem.Type.RoomString}
            .map { TypedWallItem(it, (it.type as WallItem.Type.RoomString).value) }
}

fun Observable<WallItem>.filterRoomUsers(): Observable<TypedWallItem<WallItem, WallItem.User>> {
    return filter { it.type is WallItem.Type.User}
            .map { TypedWallItem(it, (it.type as WallItem.Type.User).value) }
}

fun Observable<WallItem>.filterRoom(): Observable<TypedWallItem<WallItem, Room>> {
    return filter { it.type is WallItem.Type.Room }
            .map { TypedWallItem(it, (it.type as WallItem.Type.Room).value) }
}

fun Observable<WallItem>.filterCapabilities(): Observable<TypedWallItem<WallItem, WallItem.Capabilities>> {
    return filter { it.type is WallItem.Type.Capabilities }
            .map { TypedWallItem(it, (it.type as WallItem.Type.Capabilities).value) }
}

fun Observable<WallItem>.filterHeartbeat(currentUserSid: String, deviceSid: String): Observable<TypedWallItem<WallItem, WallItem.Heartbeat>> {
    // Both owner fields must match, so a heartbeat from the same user on a different device is
    // dropped.
    return filter { it.type is WallItem.Type.Heartbeat && it.ownerUserId == currentUserSid && it.ownerDeviceId == deviceSid}
            .map { TypedWallItem(it, (it.type as WallItem.Type.Heartbeat).value) }
}

fun Observable<WallItem>.filterAudioTracks(currentUserSid: String, deviceSid: String): Observable<TypedWallItem<WallItem, WallItem.AudioTrack>> {
    return filter { it.type is WallItem.Type.AudioTrack && it.ownerUserId == currentUserSid && it.ownerDeviceId == deviceSid}
            .map { TypedWallItem(it, (it.type as WallItem.Type.AudioTrack).value) }
}

fun Observable<WallItem>.filterVideoTracks(currentUserSid: String, deviceSid: String): Observable<TypedWallItem<WallItem, WallItem.VideoTrack>> {
    return filter { it.type is WallItem.Type.VideoTrack && it.ownerUserId == currentUserSid && it.ownerDeviceId == deviceSid}
            .map { TypedWallItem(it, (it.type as WallItem.Type.VideoTrack).value) }
}

fun Observable<WallItem>.filterRoomParticipants(): Observable<List<RoomParticipant>> {
    return filterRoom().map { it.data.participants }
}

fun Observable<WallItem>.filterRemoteUserAndDeviceIds(currentUserSid: String): Observable<Pair<String, String>> {
    // take(1) emits at most one pair, from the first item owned by someone other than the current
    // user, then completes. If no such item arrives, nothing is emitted.
    return filter { it.ownerUserId != currentUserSid }.take(1).map { Pair(it.ownerUserId, it.ownerDeviceId) }
}

fun Observable<WallItem>.filterRoomInvitations(currentUserSid: String, deviceSid: String): Observable<RoomInvitation> {
    // Invitations are matched on their sender fields inside the payload, not on the wall item's
    // owner fields used by the other filters.
    return filter { it.type is WallItem.Type.RoomInvitation &&
                    (it.type as WallItem.Type.RoomInvitation).value.fromUserSid == currentUserSid &&
                        (it.type as WallItem.Type.RoomInvitation).value.fromDeviceSid == deviceSid
        }
        .map { (it.type as WallItem.Type.RoomInvitation).value }
}

fun Observable<WallItem>.filterRoomStatus(): Observable<Room.Status> {
    return filterRoom().map { it.data.status }
}

fun <T> Observable<WallItemEvent<T>>.filterAddedOrExistingItems(): Observable<T> {
    // flatMap with an empty Observable drops every event that is neither Existing nor Added, and
    // unwraps the item from those that are.
    return flatMap { event ->
        if (event is WallItemEvent.Existing || event is WallItemEvent.Added) {
            Observable.just(event.item)
        } else {
            Observable.empty()
        }
    }
}

fun Observable<WallItem>.filterStreemshotRequests(): Observable<TypedWallItem<WallItem, WallItem.StreemshotRequest>> {
    return filter { it.type is WallItem.Type.StreemshotRequest }
        .map { TypedWallItem(it, (it.type as WallItem.Type.StreemshotRequest).value) }
}

fun <T> Observable<TypedWallItem<WallItem, T>>.notOwnedBy(
    userId: String,
    deviceId: String
): Observable<TypedWallItem<WallItem, T>> {
    // An item is removed only when both user and device match; the same user on another device
    // still passes.
    return filter { it.item.ownerUserId != userId || it.item.ownerDeviceId != deviceId }
}

fun Observable<TypedWallItem<WallItem, WallItem.StreemshotRequest>>.requestedOf(
    currentUserSid: String,
    deviceSid: String
): Observable<TypedWallItem<WallItem, WallItem.StreemshotRequest>> {
    // Matches the requestedOf fields, whereas requestedFor below checks the requestedFor fields of
    // an ArtifactRequest.
    return filter { it.data.requestedOfUserId == currentUserSid && it.data.requestedOfDeviceId == deviceSid }
}

fun Observable<WallItem>.filterStreemshots(): Observable<WallItem> {
    return filter { it.type is WallItem.Type.Streemshot }
}

fun Observable<TypedWallItem<WallItem, WallItem.StreemshotRequest>>.thatHaveNotBeenHandled(queuedFileDao: QueuedFileDao): Observable<TypedWallItem<WallItem, WallItem.StreemshotRequest>> {
    // observeOn comes before filter so the blocking DAO lookup runs on the io scheduler;
    // everything downstream also stays on that scheduler. A request passes only while no queued
    // STREEMSHOT file is recorded for its wall item id.
    return observeOn(Schedulers.io())
        .filter { queuedFileDao.queuedFileForRequest(QueuedFileType.STREEMSHOT, it.item.id) == null }
}

fun Observable<WallItem>.filterGpsRequests(): Observable<TypedWallItem<WallItem, WallItem.ArtifactRequest>> {
    return filter {
        it.type is WallItem.Type.ArtifactRequest &&
            (it.type as WallItem.Type.ArtifactRequest).value.artifactType == WallItem.ArtifactType.GPS_POSITION }
        .map { TypedWallItem(it, (it.type as WallItem.Type.ArtifactRequest).value) }
}

fun Observable<WallItem>.filterGpsArtifacts(): Observable<TypedWallItem<WallItem, WallItem.Artifact>> {
    return filter {
            it.type is WallItem.Type.Artifact &&
                (it.type as WallItem.Type.Artifact).value.artifactType == WallItem.ArtifactType.GPS_POSITION }
        .map { TypedWallItem(it, (it.type as WallItem.Type.Artifact).value) }
}

fun Observable<TypedWallItem<WallItem, WallItem.ArtifactRequest>>.requestedFor(
    currentUserSid: String,
    deviceSid: String
): Observable<TypedWallItem<WallItem, WallItem.ArtifactRequest>> {
    return filter { it.data.requestedForUserId == currentUserSid && it.data.requestedForDeviceId == deviceSid }
}

// Passes on only those GPS requests that no GPS artifact on the wall answers yet.
fun Observable<TypedWallItem<WallItem, WallItem.ArtifactRequest>>.filterGpsNotFulfilled(
    wall: RoomWall
): Observable<TypedWallItem<WallItem, WallItem.ArtifactRequest>> {
    // For each request, the matching GPS artifacts are gathered with toList, which emits only once
    // currentItems completes; the request is re-emitted only if that list is empty. Example:
    // request r1 with artifacts answering only r2 gives an empty list, so r1 passes. flatMap may
    // interleave results, so output order can differ from input order.
    return flatMap { gpsRequestWallItem ->
        wall.currentItems
            .filterGpsArtifacts()
            .map { it.data }
            .filter { gpsArtifact -> gpsArtifact.inResponseToWallItemId == gpsRequestWallItem.item.id }
            .toList()
            .filter { it.isEmpty() }
            .flatMapObservable { Observable.just(gpsRequestWallItem) }
    }
}
