/*
 * Connects one room's media session to the shared room wall and keeps the two in step.
 * Construction connects the media room, posts this device's capabilities and AR source items to
 * the wall, and starts subscriptions that react to wall items and telecom events. Most streams
 * start from the current user and device Single combined with wall.currentAndFutureItems, so they
 * emit nothing until that Single succeeds. Local track fields are set by publishTracks and
 * unpublishTracks and read by wall-driven subscriptions, which the *Updated subjects re-trigger.
 * Outgoing AR, drawing and frame data travel as encoded DataTrackMessage bytes on the local data
 * track, and every subscription started here is held in one CompositeDisposable that dispose()
 * releases.
 */
package pro.lanvario.sdk.internal.remotestreem

import android.util.Log
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.subjects.BehaviorSubject
import java.nio.ByteBuffer
import org.koin.core.parameter.parametersOf
import pbandk.decodeFromByteBuffer
import pbandk.encodeToByteArray
import pbandk.json.encodeToJsonString
import pro.lanvario.commons.model.proto.Device
import pro.lanvario.commons.model.proto.Room
import pro.lanvario.commons.model.proto.RoomInvitation
import pro.lanvario.commons.model.proto.RoomParticipant
import pro.lanvario.commons.model.proto.User
import pro.lanvario.commons.model.proto.room.ar.Anchor
import pro.lanvario.commons.model.proto.room.ar.Trackable
import pro.lanvario.commons.model.proto.room.ar.TrackableType
import pro.lanvario.model.proto.ArAnchors
import pro.lanvario.model.proto.ArTrackables
import pro.lanvario.model.proto.CameraFrame
import pro.lanvario.model.proto.DataTrackMessage
import pro.lanvario.model.proto.DrawUpdate
import pro.lanvario.model.proto.LaserUpdate
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.ParticipantRequestInternal
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.api.cancelRoomInvitation
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.filterAudioTracks
import pro.lanvario.sdk.internal.extensions.filterCapabilities
import pro.lanvario.sdk.internal.extensions.filterRoomInvitations
import pro.lanvario.sdk.internal.extensions.filterRoomParticipants
import pro.lanvario.sdk.internal.extensions.filterRoomStatus
import pro.lanvario.sdk.internal.extensions.filterVideoTracks
import pro.lanvario.sdk.internal.extensions.notOwnedBy
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.model.InviteRemoteUserResult
import pro.lanvario.sdk.internal.model.RemoteCallStatus
import pro.lanvario.sdk.internal.model.RemoteUser
import pro.lanvario.sdk.internal.model.RemoteUserStatus
import pro.lanvario.sdk.internal.telecom.ConnectionEvent
import pro.lanvario.sdk.internal.telecom.LanvarioDisconnectCause
import pro.lanvario.sdk.internal.telecom.TelecomController
import pro.lanvario.sdk.internal.extensions.currentTimestamp
import pro.lanvario.sdk.internal.util.createArSourceWallItem
import pro.lanvario.sdk.internal.util.createAudioTrackWallItem
import pro.lanvario.sdk.internal.util.createCapabilitiesWallItem
import pro.lanvario.sdk.internal.util.generateWallItemId
import pro.lanvario.sdk.internal.wall.RoomWall

/**
 * Property initializers and init blocks run top to bottom, so each derived stream must stay below
 * what it reads. For example, remoteAudioTracks needs mediaRoom, which is assigned in the first
 * init block, and every wall stream needs currentUserAndDevice.
 */
@Suppress("TooManyFunctions", "LargeClass")
internal class RemoteLanvarioController(
    private val roomController: RoomController,
    private val wall: RoomWall,
    internal val roomSid: String,
    internal val lanvarioApi: LanvarioApi
) : LanvarioKoinComponent {
    /**
     * Every subscription this class starts is added here, including those from public methods.
     * dispose() cancels them all at once, and an addTo after that disposes the new subscription
     * immediately.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Read-only view of the subject below, so callers cannot push values into it.
     */
    val remoteLanvarioStartTime: Observable<Long>
        get() = _remoteLanvarioStartTime
    /**
     * A BehaviorSubject replays its latest value to each late subscriber.
     */
    private val _remoteLanvarioStartTime = BehaviorSubject.create<Long>()

    /**
     * Assigned once in the init block below and never replaced.
     */
    private val mediaRoom: MediaRoom

    /**
     * Runs before any property declared further down, so mediaRoom is usable by them.
     */
    init {
        LanvarioLog.logInfo(TAG, "Connecting to media room: $roomSid")
        // Resolved from the Koin scope named REMOTE_LANVARIO with roomSid as parameter, so that
        // scope must already exist when this class is constructed.
        mediaRoom = getKoin().getScope(Scope.REMOTE_LANVARIO.name)
            .get<MediaRoom> { parametersOf(roomSid) }
        // Connecting happens during construction. The caller therefore owns a live media
        // connection as soon as the constructor returns, until dispose().
        mediaRoom.connect()
    }

    /**
     * Null until publishTracks and again after unpublishTracks or dispose. The microphone
     * subscription writes to it only when it is non-null.
     */
    private var localAudioTrack: LocalAudioTrack? = null
    /**
     * Emits after each publish so the combineLatest in the later init block re-applies the latest
     * wall microphone state to the new track. It has no value before the first publish, so nothing
     * is applied before then.
     */
    private val localAudioTrackUpdated = BehaviorSubject.create<Unit>()

    /**
     * Stays null when publishTracks gets no capturer.
     */
    private var localVideoTrack: LocalVideoTrack? = null
    /**
     * Signalled on every publishTracks call, even without a capturer, so the camera state is
     * re-applied whenever tracks are published.
     */
    private val localVideoTrackUpdated = BehaviorSubject.create<Unit>()
    /**
     * Used only by sendDataTrackMessage; outgoing messages are dropped while it is null.
     */
    private var localDataTrack: LocalDataTrack? = null

    /**
     * Needs mediaRoom, so this line has to stay below the init block that assigns it.
     */
    private val remoteAudioTracks = mediaRoom.trackProvider.remoteAudioTracks

    /// Enabled state for remote `AudioTrack` tracks
    val remoteAudioTrackEnabled: Observable<Boolean> = remoteAudioTracks.map { it.playbackEnabled }

    /**
     * apply subscribes once, eagerly, to post this device's capabilities and its AR source item to
     * the wall, and then returns the same Single. Each chain below that uses the property
     * subscribes to it again on its own.
     */
    private val currentUserAndDevice: Single<Pair<User, Device>> = roomController.currentUserAndDevice.apply {
        subscribeBy(
            onSuccess = { (user, device) ->
                createCapabilitiesWallItem(
                    canSendTrackableTypes = listOf(
                        TrackableType.PLANE,
                        TrackableType.MARKER_2D,
                        TrackableType.FEATURE_POINT
                    ),
                    canReceiveNonUprightCameraImages = false,
                    sendsArScanningRequests = false,
                    ownerUserID = user.sid,
                    ownerDeviceID = device.sid
                ).also {
                    // The capabilities are logged as JSON to show what the remote side was told
                    // this device can send and receive.
                    LanvarioLog.logInfo(TAG, "Specifying client capabilities: ${it.capabilities?.encodeToJsonString()}")
                    // The capabilities item is added before the AR source item.
                    wall.add(it)
                }

                wall.add(createArSourceWallItem(user.sid, device.sid))
            },
            onError = { roomController.onException(it) }
        ).addTo(compositeDisposable)
    }

    /// Current device role capabilities for remote participants
    val remoteCapabilities: Observable<Map<Pair<String, String>, WallItem.Capabilities>> =
        currentUserAndDevice.flatMapObservable { (currentUser, currentDevice) ->
            wall.currentAndFutureItems
                .filterCapabilities()
                .notOwnedBy(
                    userId = currentUser.sid,
                    deviceId = currentDevice.sid
                )
                .scan(
                    mapOf<Pair<String, String>, WallItem.Capabilities>(),
                    { accumulator, wallItem ->
                        accumulator.toMutableMap().also { it[wallItem.item.ownerUserId to wallItem.item.ownerDeviceId] = wallItem.data }
                    }
                )
        }

    /**
     * True as soon as any remote device declares alwaysSendFramesUpright. The first scan emission
     * is an empty map, for which any() gives false.
     */
    val alwaysSendFramesUpright = remoteCapabilities.map { capabilities ->
        capabilities.values.any { it.alwaysSendFramesUpright }
    }

    /**
     * Turns a telecom CallDisconnected event into a room exit. Errors on the event stream are
     * swallowed, which ends this subscription without notifying the room controller.
     */
    init {
        // Each CallDisconnected event calls exitRoom with EndedByLocal. Other ConnectionEvent
        // types are dropped by ofType.
        getKoin().get<TelecomController>()
            .connectionEvents
            .ofType(ConnectionEvent.CallDisconnected::class.java)
            .subscribeBy(
                onError = { /* no op */ },
                onNext = {
                    Log.d(TAG, "Received CallDisconnected event, triggering room exit")
                    roomController.exitRoom(disconnectCause = LanvarioDisconnectCause.EndedByLocal)
                }).addTo(compositeDisposable)
    }

    /**
     * Merges the messages of every remote data track as it appears and decodes each ByteBuffer as
     * a protobuf DataTrackMessage. doOnError only logs, so an error from one track, or a decode
     * failure, still terminates the whole merged stream.
     */
    val remoteDataTrackMessages: Observable<DataTrackMessage> = mediaRoom.trackProvider
        .remoteDataTracks
        .flatMap { remoteDataTrack ->
            remoteDataTrack.messages.doOnError {
                // The log line is written before the error continues downstream.
                LanvarioLog.logError(TAG, "Error on remote data track, no data messages will be emitted")
            }
        }
        .map { DataTrackMessage.decodeFromByteBuffer(it) }

    /**
     * Room invitations visible to this user and device, first those already on the wall and then
     * later ones. It starts only after the user and device are known.
     */
    private val wallRoomInvitations: Observable<RoomInvitation> =
        currentUserAndDevice.flatMapObservable { (user, device) ->
            wall.currentAndFutureItems.filterRoomInvitations(user.sid, device.sid)
        }

    /**
     * Seeded with an empty list so combineLatest consumers have a value before the wall answers.
     * The local user's own entries are removed by userSid, and distinctUntilChanged compares whole
     * lists, so a first wall emission that is also empty is swallowed as a repeat of the seed.
     */
    private val wallRemoteRoomParticipantsList: Observable<List<RoomParticipant>> =
        Observable.just(listOf<RoomParticipant>())
            .concatWith(
                currentUserAndDevice.flatMapObservable { (user, device) ->
                    wall.currentAndFutureItems
                        .filterRoomParticipants()
                        .map { roomParticipantPayload ->
                            roomParticipantPayload
                                .filter { roomParticipant -> roomParticipant.userSid != user.sid }
                        }
                        .doOnNext { roomParticipants ->
                            LanvarioLog.logInfo(
                                TAG,
                                "Remote room participants for user ${user.sid} on device ${device.sid}: ${roomParticipants.size}"
                            )
                        }
                }
            )
            .distinctUntilChanged()

    /**
     * skip(1) drops the first count, which always comes from the empty seed list, so the call is
     * not ended before anyone has joined. For example, counts 0 (skipped), 1, then 0 end the call
     * on the last 0. combineLatest also waits until a room status item has been seen.
     */
    init {
        // When no remote participant is left or the room is closed, let the room controller shut down the call.
        Observables.combineLatest(
            wallRemoteRoomParticipantsList.map { activeParticipants: List<RoomParticipant> -> activeParticipants.size }
                .distinctUntilChanged()
                .skip(1),
            wall.currentAndFutureItems.filterRoomStatus().distinctUntilChanged()
        )
            .map { (remoteUserCount, roomStatus) ->
                if (remoteUserCount == 0 || roomStatus == Room.Status.CLOSED) {
                    // Reached either when the last remote participant has gone or when the status
                    // is CLOSED.
                    LanvarioLog.logInfo(TAG, "Room has been closed, so shutting down call.")
                    // Called from inside map, so it runs only while this chain is subscribed.
                    // Because of takeUntil it can run at most once.
                    roomController.onRemoteParticipantsGone()
                    // Returning true makes takeUntil emit this value and then complete the chain.
                    true
                } else {
                    // While the room is still running, false keeps the subscription alive.
                    false
                }
            }
            .takeUntil { lanvarioIsClosing -> lanvarioIsClosing }
            .subscribeBy(
                onError = { error -> roomController.onException(error) }
            ).addTo(compositeDisposable)
    }

    /**
     * Holds the latest merged invitation list. The withLatestFrom below reads it, and doOnNext
     * writes each new result back into it, so each invitation is merged with the result of the
     * previous one. It starts empty.
     */
    internal val cachedRoomInvitationsAndUsers = BehaviorSubject.createDefault(emptyList<RoomInvitationAndUser>())

    /**
     * Seeded with an empty list for combineLatest. Each wall invitation is folded into the cached
     * list, one entry per invited user sid.
     */
    private val roomInvitationsAndUsersList: Observable<List<RoomInvitationAndUser>> =
        Observable.just(emptyList<RoomInvitationAndUser>())
            .concatWith(
                wallRoomInvitations.withLatestFrom(
                    cachedRoomInvitationsAndUsers,
                    { invitation, invitationsAndUsers ->
                        val existingUser = invitationsAndUsers.find { it.remoteUser.sid == invitation.toUser.sid }
                        // The invited user is matched by sid against the users already in the
                        // list.
                        if (existingUser != null) {
                            // The old entry is replaced by the new invitation but keeps the
                            // remoteUser already stored, and the entry moves to the end. Example:
                            // [(inv1, A)] plus a new inv2 to A gives [(inv2, A)].
                            invitationsAndUsers - existingUser + RoomInvitationAndUser(
                                invitation,
                                existingUser.remoteUser
                            )
                        } else {
                            // A user not seen before is added with the user object carried by the
                            // invitation itself.
                            invitationsAndUsers + RoomInvitationAndUser(invitation, invitation.toUser)
                        }
                    }
                ).distinctUntilChanged()
                    .doOnNext { cachedRoomInvitationsAndUsers.onNext(it) }
            )

    // Observable of all remote users who are part of this room lanvario, but does not include the local
    // user's information.
    private val remoteUsers: Observable<List<RemoteUser>> = Observable.just(emptyList<RemoteUser>())
        .concatWith(
            Observables.combineLatest(
                roomInvitationsAndUsersList,
                wallRemoteRoomParticipantsList
            ).flatMap { (roomInvitationsAndUsers, roomParticipants) ->
                // Filter out participants who have NEVER_ARRIVED
                val activeParticipants = roomParticipants
                    .associateBy { it.userSid }
                    .toMutableMap()
                    .filter { (_, roomParticipant) ->
                        roomParticipant.status != null && roomParticipant.status != RoomParticipant.Status.NEVER_ARRIVED
                    }
                    .values.toList()
                // Filter out any invitations for users we already have in active participants list
                val invitationsWithoutMatchingParticipant =
                    roomInvitationsAndUsers.toMutableList()
                        .filter { (roomInvitation) -> activeParticipants.singleOrNull { it.userSid == roomInvitation.toUser.sid } == null }

                // Map the invitations and participants we have into a list of RemoteUser
                Observable.just(
                    invitationsWithoutMatchingParticipant.map { (roomInvitation, remoteUser) ->
                        RemoteUser(remoteUser.sid, remoteUserStatus = remoteUserStatus(roomInvitation), user = remoteUser, roomInvitationSid = roomInvitation.sid)
                    } + activeParticipants.map { roomParticipant ->
                        RemoteUser(
                            roomParticipant.userSid,
                            remoteUserStatus = remoteUserStatus(
                                RoomInvitation(
                                    status = RoomInvitation.Status.ACCEPTED
                                ),
                                roomParticipant
                            ),
                            User(firstName = roomParticipant.externalSid, sid = roomParticipant.userSid)
                        )
                    }
                )
            }
        )
        .distinctUntilChanged()

    // Use the wall to monitor the microphone status
    val microphoneActive: Observable<Boolean> = currentUserAndDevice.flatMapObservable { (user, device) ->
        wall.currentAndFutureItems.filterAudioTracks(
            currentUserSid = user.sid,
            deviceSid = device.sid
        ).map { it.data.active }
    }

    /**
     * Mirrors the active flag of this user's and device's video track items on the wall. It is
     * combined with localVideoTrackUpdated in the next init block.
     */
    val cameraStatus: Observable<Boolean> = currentUserAndDevice.flatMapObservable { (user, device) ->
        wall.currentAndFutureItems
            .filterVideoTracks(
                currentUserSid = user.sid,
                deviceSid = device.sid
            ).map { it.data.active }
    }

    /**
     * Wall state drives the local tracks here, not the other way round. Each emission sets active
     * on whichever track is currently stored, and nothing happens while that field is null.
     */
    init {
        // (enabled) takes the first pair element, the wall flag; the second element only serves to
        // re-trigger after a publish.
        Observables.combineLatest(this.microphoneActive, localAudioTrackUpdated)
            .subscribeBy(
                onError = { error -> roomController.onException(error) },
                onNext = { (enabled) -> localAudioTrack?.active = enabled }
            )
            .addTo(compositeDisposable)

        // Same pattern for the camera, so a later publish picks up the last camera state already
        // seen on the wall.
        Observables.combineLatest(this.cameraStatus, localVideoTrackUpdated)
            .subscribeBy(
                onError = { error -> roomController.onException(error) },
                onNext = { (enabled) -> localVideoTrack?.active = enabled }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Track fields are assigned before their *Updated subjects fire, so the wall-state
     * subscriptions see the new track. Without a capturer no video track is published, but the
     * video signal still fires.
     */
    fun publishTracks(videoCapturer: VideoCapturer?) {
        LanvarioLog.logInfo(TAG, "Publishing tracks")

        // With a null capturer the video field keeps its previous value.
        videoCapturer?.let {
            // The returned track is stored so the camera subscription can switch it on or off.
            localVideoTrack = mediaRoom.trackProvider.publishVideoTrack(videoCapturer)
        }
        // Fires even without a capturer; the subscription then finds a null field, or the previous
        // one, and changes nothing new.
        localVideoTrackUpdated.onNext(Unit)
        // The audio track is always published, whatever the video capturer.
        localAudioTrack = mediaRoom.trackProvider.publishAudioTrack()
        // Must follow the assignment above so the microphone state is applied to this track.
        localAudioTrackUpdated.onNext(Unit)
        // From here on sendDataTrackMessage delivers messages instead of dropping them.
        localDataTrack = mediaRoom.trackProvider.publishDataTrack()
        // Only the first remote audio track emission is taken, and its playback is enabled.
        remoteAudioTracks.firstElement().subscribeBy(
            onError = { roomController.onException(it) },
            onComplete = { /* no op */ },
            onSuccess = RemoteLanvarioControllerPlaybackEnabler
        ).addTo(compositeDisposable)
    }

    /**
     * The wall items are removed asynchronously, once the user sid is known. The local tracks are
     * unpublished and cleared straight away, so the wall-state subscriptions stop reaching them.
     */
    fun unpublishTracks() {
        // The item ids are built from the user sid with the same "video:" and "audio:" prefixes
        // that updateCameraStatus uses for its item id.
        currentUserAndDevice
            .map { it.first.sid }
            .subscribeBy(
                onError = { roomController.onException(it) },
                onSuccess = {
                    wall.remove(generateWallItemId("video:", it))
                    wall.remove(generateWallItemId("audio:", it))
                }
            ).addTo(compositeDisposable)

        // Each track is unpublished before its field is cleared.
        mediaRoom.trackProvider.unpublishVideoTrack()
        localVideoTrack = null
        mediaRoom.trackProvider.unpublishAudioTrack()
        // With a null audio field, later microphone wall updates have no effect.
        localAudioTrack = null
        mediaRoom.trackProvider.unpublishDataTrack()
        // With a null data field, later send* calls return null and the message is dropped.
        localDataTrack = null
        remoteAudioTracks.firstElement()
            .subscribeBy(
                onError = { roomController.onException(it) },
                onComplete = { /* no op */ })
            .addTo(compositeDisposable)
    }

    /**
     * Cold: nothing is cancelled until the Completable is subscribed. Unlike the other chains it
     * reads wall.currentItems rather than currentAndFutureItems. Each PENDING invitation is
     * cancelled through the API in the name of its sender. Cancellations run concurrently through
     * flatMapSingle, the Completable completes after all succeed, and it fails on the first error.
     */
    fun cleanupPendingRoomInvitations(): Completable =
        Completable.fromObservable(
            currentUserAndDevice
                .flatMapObservable { (user, device) ->
                    wall.currentItems.filterRoomInvitations(
                        currentUserSid = user.sid,
                        deviceSid = device.sid
                    )
                }
                .filter { roomInvitation ->
                    roomInvitation.status == RoomInvitation.Status.PENDING
                }
                .flatMapSingle { roomInvitation ->
                    lanvarioApi.cancelRoomInvitation(
                        roomSid = roomInvitation.roomSid,
                        invitationSid = roomInvitation.sid,
                        canceledByUserSid = roomInvitation.fromUserSid
                    )
                }
        )

    /**
     * The invitation status gives the base value, and a participant status of ACTIVE, LEFT or
     * NEVER_ARRIVED overrides it. Example: a synthesized ACCEPTED invitation with an ACTIVE
     * participant gives CONNECTED, while another participant status leaves CONNECTING.
     */
    private fun remoteUserStatus(roomInvitation: RoomInvitation, roomParticipant: RoomParticipant? = null) =
        when (roomInvitation.status) {
            // An invitation that is still pending shows the remote user as being called.
            RoomInvitation.Status.PENDING -> RemoteUserStatus.CALLING
            // Accepted but not yet seen as a participant counts as connecting.
            RoomInvitation.Status.ACCEPTED -> RemoteUserStatus.CONNECTING
            RoomInvitation.Status.CANCELED -> RemoteUserStatus.CANCELED
            RoomInvitation.Status.REJECTED -> RemoteUserStatus.REJECTED
            RoomInvitation.Status.TIMED_OUT -> RemoteUserStatus.TIMED_OUT
            else -> RemoteUserStatus.INVALID
        }.let {
            // Without a participant the invitation-based status is returned unchanged.
            roomParticipant?.let { roomParticipant ->
                when (roomParticipant.status) {
                    RoomParticipant.Status.ACTIVE -> RemoteUserStatus.CONNECTED
                    RoomParticipant.Status.LEFT -> RemoteUserStatus.DISCONNECTED
                    // A participant who never arrived is reported as timed out, whatever the
                    // invitation said.
                    RoomParticipant.Status.NEVER_ARRIVED -> RemoteUserStatus.TIMED_OUT
                    else -> it
                }
            } ?: it
        }

    /**
     * Returns the same Observable instance, which is not shared. Each subscriber therefore runs
     * its own chain, including the cache writes in roomInvitationsAndUsersList.
     */
    fun getRemoteUsers(): Observable<List<RemoteUser>> {
        return remoteUsers
    }

    /**
     * The wall item is built for every call but written only while the given status is Connected.
     * In any other status the change is dropped rather than deferred; updateCameraStatus instead
     * waits for Connected.
     */
    fun updateMicrophoneStatus(micOn: Boolean, remoteCallStatus: RemoteCallStatus) {
        currentUserAndDevice
            .map { (user, device) ->
                createAudioTrackWallItem(user.sid, device.sid, micOn)
            }
            .subscribeBy(
                onSuccess = { audioTrackWallItem ->
                    when (remoteCallStatus) {
                        is RemoteCallStatus.Connected -> {
                            // addOrUpdate lets repeated toggles overwrite one audio item instead
                            // of adding new ones.
                            wall.addOrUpdate(audioTrackWallItem)
                            // The log line is written only after the wall write.
                            Log.d(TAG, "Updated audio track status to $micOn");
                        }
                        else -> {}
                    }
                },
                onError = {
                    roomController.onException(it)
                    LanvarioLog.logError(
                        TAG,
                        "Error adding/updating AudioTrack wallItem, ${it.localizedMessage}"
                    )
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * The call status always starts NotConnected, so the change waits for the first Connected
     * status and is written then, once.
     */
    fun updateCameraStatus(cameraOn: Boolean) {
        // createdAt is taken when the Single maps the current user, not when the item is written.
        // The label and the ENVIRONMENT facing mode are fixed. Each call adds its own
        // subscription, so several calls made before Connected each write their item once
        // Connected arrives.
        Observables.combineLatest(
            roomController.remoteCallStatus,
            currentUserAndDevice
                .map { (user, device) ->
                    WallItem(
                        id = generateWallItemId("video:", user.sid),
                        ownerUserId = user.sid,
                        ownerDeviceId = device.sid,
                        createdAt = currentTimestamp(),
                        type = WallItem.Type.VideoTrack(WallItem.VideoTrack(
                            active = cameraOn,
                            label = "camera",
                            facingMode = WallItem.VideoTrack.FacingMode.ENVIRONMENT
                        ))
                    )
                }.toObservable()

        ).skipWhile { (remoteCallStatus, _) -> remoteCallStatus !is RemoteCallStatus.Connected }
            .take(1)
            .subscribeBy(
                onNext = { (remoteCallStatus, videoTrackWallItem) ->
                    when (remoteCallStatus) {
                        is RemoteCallStatus.Connected -> {
                            // The id is built from the user sid only, so every call updates the
                            // same video item.
                            wall.addOrUpdate(videoTrackWallItem)
                            // The log line is written only after the wall write.
                            Log.d(TAG, "Updated cameraStatus on wall to $cameraOn");
                        }
                        else -> {}
                    }
                },
                onError = {
                    roomController.onException(it)
                    LanvarioLog.logError(
                        TAG,
                        "Error adding/updating VideoTrack wallItem, ${it.localizedMessage}"
                    )
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Returns AlreadyInRoom when the requested user is an ACTIVE participant; otherwise a pending
     * invitation to that user is reused or a new one is created. The participant check and the
     * invitation are separate API calls.
     */
    fun inviteRemoteUser(participantRequest: ParticipantRequestInternal): Single<InviteRemoteUserResult> {
        // Cold: the participant list is fetched only on subscription, and the result is then
        // passed to RemoteLanvarioControllerInviteFlow together with this controller.
        return lanvarioApi.listRoomParticipants(roomSid = roomSid)
            .flatMap(RemoteLanvarioControllerInviteFlow(this, participantRequest))
    }

    /**
     * All send* methods go through sendDataTrackMessage and return null while no local data track
     * is published.
     */
    fun sendCameraFrameInfo(cameraFrame: CameraFrame) =
        sendDataTrackMessage(DataTrackMessage.Type.CameraFrame(cameraFrame))

    /**
     * The trackables are wrapped in an ArTrackables message before sending.
     */
    fun sendTrackableMessage(trackableList: List<Trackable>) =
        sendDataTrackMessage(
            DataTrackMessage.Type.ArTrackables(
                ArTrackables(
                    trackables = trackableList
                )
            )
        )

    /**
     * The anchors are wrapped in an ArAnchors message before sending.
     */
    fun sendAnchorMessage(anchorList: List<Anchor>) =
        sendDataTrackMessage(DataTrackMessage.Type.ArAnchors(ArAnchors(anchors = anchorList)))

    /**
     * Sends one drawing update over the data track.
     */
    fun sendLocalDrawUpdate(drawUpdate: DrawUpdate) =
        sendDataTrackMessage(DataTrackMessage.Type.DrawUpdate(drawUpdate))

    /**
     * Sends one laser update over the data track.
     */
    fun sendLocalLaserUpdate(laserUpdate: LaserUpdate) =
        sendDataTrackMessage(DataTrackMessage.Type.LaserUpdate(laserUpdate))

    /**
     * Encodes the message as protobuf bytes with pbandk and wraps them without copying. The safe
     * call returns null and drops the message before publishTracks or after unpublishTracks or
     * dispose.
     */
    private fun sendDataTrackMessage(type: DataTrackMessage.Type<*>): Unit? =
        localDataTrack?.send(ByteBuffer.wrap(DataTrackMessage(type).encodeToByteArray()))

    /**
     * Data-class equality is what distinctUntilChanged and the list minus in
     * roomInvitationsAndUsersList rely on.
     */
    internal data class RoomInvitationAndUser(
        val roomInvitation: RoomInvitation,
        val remoteUser: User
    )

    /**
     * Waits for the current user and device, then hands them to
     * RemoteLanvarioControllerInvitationCreator together with this controller and the target sid.
     */
    internal fun createRoomInvitationAndUser(remoteUserSid: String): Single<RoomInvitationAndUser> =
        currentUserAndDevice
            .flatMap(RemoteLanvarioControllerInvitationCreator(this, remoteUserSid))

    /**
     * The external user id is looked up in the local participant's company; the invitation then
     * goes to the user found.
     */
    internal fun createRoomInvitationAndUserWithExternalUserId(remoteUserExternalSid: String):
        Single<RoomInvitationAndUser> =
        roomController.localParticipant.firstOrError()
            .flatMap { localParticipant ->
                lanvarioApi.getUserByExternalUserId(
                    companyCodeOrSid = localParticipant.companySid,
                    externalUserId = remoteUserExternalSid
                ).map { response ->
                    response.user
                        ?: throw IllegalStateException("GetUserByExternalUserIdResponse must not have null user")
                }
            }
            .flatMap { remoteUser -> createRoomInvitationAndUser(remoteUser.sid) }

    /**
     * The track fields are cleared first, so subscriptions still running until the composite is
     * disposed no longer reach the tracks. The media room is then disconnected and every held
     * subscription cancelled, including a camera update still waiting for Connected.
     */
    fun dispose() {
        localAudioTrack = null
        localVideoTrack = null
        localDataTrack = null
        // Ends the connection opened in the init block.
        mediaRoom.disconnect()
        // After this, subscriptions added by later public calls are disposed as soon as they are
        // added.
        compositeDisposable.dispose()
    }

    companion object {
        /**
         * The fully qualified class name, used as the log tag for both LanvarioLog and Log.
         */
        internal val TAG: String = RemoteLanvarioController::class.java.name
    }
}
