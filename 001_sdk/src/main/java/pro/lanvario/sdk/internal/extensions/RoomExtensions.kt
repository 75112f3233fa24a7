/*
 * RxJava operators that narrow a stream of wall items, or wall events, to a single item type, each
 * pairing the original item with its unwrapped payload as a TypedWallItem. Several operators also
 * keep only items that belong to the given user SID and device SID. A typical chain turns events
 * into items with filterAddedOrExistingItems, unwraps them with a type filter, narrows them with
 * requestedOf or requestedFor, and then drops requests that have already been answered. Each cast
 * inside a map relies on the filter just before it having checked the same subtype, so separating
 * the two would throw ClassCastException.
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
import pro.lanvario.sdk.internal.wall.LanvarioWall
import pro.lanvario.sdk.internal.wall.TypedWallItem
import pro.lanvario.sdk.internal.wall.WallItemEvent

fun Observable<WallItem>.filterRoomStrings(): Observable<TypedWallItem<RoomString>> =
    filter { it.type is WallItem.Type.RoomString }.map { TypedWallItem(it, (it.type as WallItem.Type.RoomString).value) }

fun Observable<WallItem>.filterRoomUsers(): Observable<TypedWallItem<WallItem.User>> =
    filter { it.type is WallItem.Type.User }.map { TypedWallItem(it, (it.type as WallItem.Type.User).value) }

fun Observable<WallItem>.filterRoom(): Observable<TypedWallItem<Room>> =
    filter { it.type is WallItem.Type.Room }.map { TypedWallItem(it, (it.type as WallItem.Type.Room).value) }

/**
 * A heartbeat passes only when both the owner user and the owner device match, so heartbeats from
 * another device of the same user are dropped.
 */
fun Observable<WallItem>.filterHeartbeat(
    currentUserSid: String,
    deviceSid: String
): Observable<TypedWallItem<WallItem.Heartbeat>> =
    filter { wallItem ->
        wallItem.type is WallItem.Type.Heartbeat && wallItem.ownerUserId == currentUserSid && wallItem.ownerDeviceId == deviceSid
    }.map { TypedWallItem(it, (it.type as WallItem.Type.Heartbeat).value) }

fun Observable<WallItem>.filterAudioTracks(
    currentUserSid: String,
    deviceSid: String
): Observable<TypedWallItem<WallItem.AudioTrack>> =
    filter { wallItem ->
        wallItem.type is WallItem.Type.AudioTrack && wallItem.ownerUserId == currentUserSid && wallItem.ownerDeviceId == deviceSid
    }.map { TypedWallItem(it, (it.type as WallItem.Type.AudioTrack).value) }

fun Observable<WallItem>.filterVideoTracks(
    currentUserSid: String,
    deviceSid: String
): Observable<TypedWallItem<WallItem.VideoTrack>> =
    filter { wallItem ->
        wallItem.type is WallItem.Type.VideoTrack && wallItem.ownerUserId == currentUserSid && wallItem.ownerDeviceId == deviceSid
    }.map { TypedWallItem(it, (it.type as WallItem.Type.VideoTrack).value) }

/**
 * Emits the whole participant list once for each Room item, so every room update repeats the full
 * list rather than emitting single participants.
 */
fun Observable<WallItem>.filterRoomParticipants(): Observable<List<RoomParticipant>> =
    filterRoom()
        .map { it.data.participants }

/**
 * The match is on the invitation's sender (fromUserSid, fromDeviceSid), not its recipient, so only
 * invitations sent from this user and device pass.
 */
fun Observable<WallItem>.filterRoomInvitations(
    currentUserSid: String,
    deviceSid: String
): Observable<RoomInvitation> =
    filter {
        when (it.type) {
            is WallItem.Type.RoomInvitation -> {
                when {
                    (it.type as WallItem.Type.RoomInvitation).value.fromUserSid == currentUserSid -> {
                        when {
                            (it.type as WallItem.Type.RoomInvitation).value.fromDeviceSid == deviceSid -> true
                            else -> false
                        }
                    }
                    else -> false
                }
            }
            else -> false
        }
    }.map { (it.type as WallItem.Type.RoomInvitation).value }

/**
 * Emits a status for every Room item, so consecutive equal statuses are not collapsed.
 */
fun Observable<WallItem>.filterRoomStatus(): Observable<Room.Status> =
    filterRoom()
        .map { it.data.status }

/**
 * Built with flatMap and just/empty, this works as a filter plus map in one step; other event
 * kinds emit nothing and do not end the stream.
 */
fun Observable<WallItemEvent>.filterAddedOrExistingItems(): Observable<WallItem> =
    flatMap {
        when (it) {
            is WallItemEvent.Existing, is WallItemEvent.Added -> Observable.just(it.item)
            else -> Observable.empty<WallItem>()
        }
    }

fun Observable<WallItem>.filterStreemshotRequests(): Observable<TypedWallItem<WallItem.StreemshotRequest>> =
    filter { it.type is WallItem.Type.StreemshotRequest }.map {
        TypedWallItem(
            it,
            (it.type as WallItem.Type.StreemshotRequest).value
        )
    }

/**
 * Both fields must match, so a request aimed at the same user on a different device is dropped.
 */
fun Observable<TypedWallItem<WallItem.StreemshotRequest>>.requestedOf(
    currentUserSid: String,
    deviceSid: String
): Observable<TypedWallItem<WallItem.StreemshotRequest>> =
    filter {
        when {
            it.data.requestedOfUserId != currentUserSid -> false
            it.data.requestedOfDeviceId != deviceSid -> false
            else -> true
        }
    }

fun Observable<WallItem>.filterStreemshots(): Observable<WallItem> =
    filter { it.type is WallItem.Type.Streemshot }

/**
 * Because queuedFileForRequest returns its result directly, observeOn moves that lookup and
 * everything downstream onto the io scheduler. A request counts as handled once a STREEMSHOT
 * queued file exists for its wall item id.
 */
fun Observable<TypedWallItem<WallItem.StreemshotRequest>>.thatHaveNotBeenHandled(
    queuedFileDao: QueuedFileDao
): Observable<TypedWallItem<WallItem.StreemshotRequest>> =
    observeOn(Schedulers.io())
        .filter { queuedFileDao.queuedFileForRequest(QueuedFileType.STREEMSHOT, it.item.id) == null }

/**
 * Matches on the ArtifactRequest type alone; no further check on the request's kind is made here.
 */
fun Observable<WallItem>.filterGpsRequests(): Observable<TypedWallItem<WallItem.ArtifactRequest>> =
    filter { it.type is WallItem.Type.ArtifactRequest }.map { TypedWallItem(it, (it.type as WallItem.Type.ArtifactRequest).value) }

fun Observable<WallItem>.filterGpsArtifacts(): Observable<TypedWallItem<WallItem.Artifact>> =
    filter { it.type is WallItem.Type.Artifact }.map { TypedWallItem(it, (it.type as WallItem.Type.Artifact).value) }

/**
 * Same check as requestedOf, but against the requestedFor user and device fields.
 */
fun Observable<TypedWallItem<WallItem.ArtifactRequest>>.requestedFor(
    currentUserSid: String,
    deviceSid: String
): Observable<TypedWallItem<WallItem.ArtifactRequest>> =
    filter {
        when {
            it.data.requestedForUserId != currentUserSid -> false
            it.data.requestedForDeviceId != deviceSid -> false
            else -> true
        }
    }

// Re-emits a request only when no artifact on the wall answers it yet.
fun Observable<TypedWallItem<WallItem.ArtifactRequest>>.filterGpsNotFulfilled(
    wall: LanvarioWall
): Observable<TypedWallItem<WallItem.ArtifactRequest>> =
    flatMap { gpsRequestWallItem ->
        wall.currentItems.filterGpsArtifacts().map { it.data }
            .filter { it.inResponseToWallItemId == gpsRequestWallItem.item.id }
            .toList()
            .filter { it.isEmpty() }
            .flatMapObservable {
                // toList waits for wall.currentItems to complete before emitting, so the request
                // is re-emitted only after that scan finishes with an empty list; for example, one
                // matching artifact gives a list of size 1, and the request is dropped.
                Observable.just(gpsRequestWallItem)
            }
    }
