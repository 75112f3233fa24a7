/*
 * Drives the remote-call side of a room. It joins a media room, publishes and unpublishes local
 * audio, video and data tracks, and mirrors state through the wall, an item store that all
 * participants see. Streams built from wall items derive the remote participant list, invitation
 * statuses and the desired microphone and camera states. Init blocks subscribe to these streams to
 * toggle local tracks and to tell the room controller when remote participants are gone or the
 * room has closed. Invitation pairs live in cachedRoomInvitationsAndUsers, and all subscriptions
 * share one CompositeDisposable that dispose releases.
 */
package pro.lanvario.sdk.internal.remotestreem

import android.util.Log
import com.google.protobuf.CodedInputStream
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.subjects.BehaviorSubject
import org.koin.core.parameter.parametersOf
import pbandk.Unmarshaller
import pro.lanvario.commons.model.proto.Device
import pro.lanvario.commons.model.proto.Room
import pro.lanvario.commons.model.proto.RoomInvitation
import pro.lanvario.commons.model.proto.RoomParticipant
import pro.lanvario.commons.model.proto.User
import pro.lanvario.commons.model.proto.CreateRoomInvitationRequest
import pro.lanvario.commons.model.proto.room.ar.Anchor
import pro.lanvario.commons.model.proto.room.ar.Trackable
import pro.lanvario.commons.model.proto.room.ar.TrackableType
import pro.lanvario.model.proto.ArAnchors
import pro.lanvario.model.proto.ArTrackables
import pro.lanvario.model.proto.CameraFrame
import pro.lanvario.model.proto.DataTrackMessage
import pro.lanvario.sdk.internal.ParticipantRequestInternal
import pro.lanvario.sdk.internal.RemoteCallStatus
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.filterAudioTracks
import pro.lanvario.sdk.internal.extensions.filterRoomInvitations
import pro.lanvario.sdk.internal.extensions.filterRoomParticipants
import pro.lanvario.sdk.internal.extensions.filterRoomStatus
import pro.lanvario.sdk.internal.extensions.filterVideoTracks
import pro.lanvario.sdk.internal.util.RetryHttpRequest
import pro.lanvario.sdk.internal.util.createArSourceWallItem
import pro.lanvario.sdk.internal.util.createAudioTrackWallItem
import pro.lanvario.sdk.internal.util.createCapabilitiesWallItem
import pro.lanvario.sdk.internal.util.createVideoTrackWallItem
import pro.lanvario.sdk.internal.util.generateWallItemId
import pro.lanvario.sdk.internal.util.logHttpErrorResponse
import pro.lanvario.sdk.internal.wall.LanvarioWall
import retrofit2.HttpException
import java.nio.ByteBuffer

/**
 * Construction has side effects: it connects the media room, and once the current user and device
 * resolve it posts capability and AR-source items to the wall.
 */
internal class RemoteLanvarioController(
    private val roomController: RoomController,
    private val wall: LanvarioWall,
    internal val roomSid: String,
    internal val lanvarioApi: LanvarioApi
) : LanvarioKoinComponent {

    companion object {
        /**
         * Also used as the log tag by InviteRemoteUserPendingCheck.
         */
        @JvmField
        internal val TAG: String = RemoteLanvarioController::class.java.name
    }

    /**
     * Holds the subscriptions made in init and in the update, publish and unpublish methods; after
     * dispose, any later addTo disposes the new subscription at once.
     */
    private val compositeDisposable = CompositeDisposable()

    // Video Rooms
    internal val _remoteLanvarioStartTime: BehaviorSubject<Long> = BehaviorSubject.create()
    /**
     * Nothing in this class emits to the backing subject, so values come only from code that holds
     * _remoteLanvarioStartTime.
     */
    val remoteLanvarioStartTime: Observable<Long>
        get() = _remoteLanvarioStartTime

    /**
     * Built and connected during construction, so the Koin scope named Scope.REMOTE_LANVARIO must
     * already exist. Property initializers and init blocks run in source order, so anything that
     * reads mediaRoom or an observable must stay below the declaration it reads.
     */
    private val mediaRoom: MediaRoom = roomSid.let { sid ->
        Log.d(TAG, "Joining media room")
        getKoin().getScope(Scope.REMOTE_LANVARIO.name).get<MediaRoom> { parametersOf(sid) }.also {
            it.connect()
        }
    }

    private var localAudioTrack: LocalAudioTrack? = null
    /**
     * Emits after each publish so the combineLatest in init re-applies the latest wall microphone
     * state to the new track; without it, that track would not get the state until the wall
     * changes again.
     */
    private val localAudioTrackUpdated = BehaviorSubject.create<Unit>()
    private var localVideoTrack: LocalVideoTrack? = null
    private val localVideoTrackUpdated = BehaviorSubject.create<Unit>()

    /**
     * Set by publishTracks; while it is null, sendDataTrackMessage drops messages without error.
     */
    private var localDataTrack: LocalDataTrack? = null

    /**
     * publishTracks and unpublishTracks each take only the first remote audio track this stream
     * emits.
     */
    private val remoteAudioTracks: Observable<RemoteAudioTrack> =
        mediaRoom.trackProvider.remoteAudioTracks

    // Lanvario API Wall
    private val currentUserAndDevice: Single<Pair<User, Device>> = roomController.currentUserAndDevice

    init {
        // Errors go to roomController.onException and are not thrown.
        currentUserAndDevice.subscribeBy(
            onSuccess = { (currentUser, localDevice) ->
                // Advertise supported trackables
                wall.add(
                    createCapabilitiesWallItem(
                        listOf(TrackableType.PLANE, TrackableType.MARKER_2D, TrackableType.FEATURE_POINT),
                        false,
                        false,
                        currentUser.sid,
                        localDevice.sid
                    )
                )
                // Advertise AR source
                wall.add(
                    createArSourceWallItem(
                        currentUser.sid,
                        localDevice.sid
                    )
                )
            },
            onError = { roomController.onException(it) }
        ).addTo(compositeDisposable)
    }

    /**
     * Messages from all remote data tracks are merged by flatMap, and each buffer is parsed as a
     * protobuf DataTrackMessage, the reverse of sendDataTrackMessage.
     */
    val remoteDataTrackMessages: Observable<DataTrackMessage> =
        mediaRoom.trackProvider.remoteDataTracks
            .flatMap { remoteDataTrack -> remoteDataTrack.messages }
            .map { buffer ->
                DataTrackMessage.protoUnmarshal(Unmarshaller(CodedInputStream.newInstance(buffer)))
            }

    /**
     * Keeps only invitations sent from this user and device, so invitations by other participants
     * never update the cache.
     */
    private val wallRoomInvitations: Observable<RoomInvitation> =
        currentUserAndDevice.flatMapObservable { (currentUser, localDevice) ->
            wall.currentAndFutureItems.filterRoomInvitations(
                fromUserSid = currentUser.sid,
                fromDeviceSid = localDevice.sid
            )
        }

    /**
     * Starts with an empty list so combineLatest consumers can emit before the wall reports
     * participants; the local user is filtered out, and distinctUntilChanged drops repeats such as
     * a second empty list.
     */
    private val wallRemoteRoomParticipantsList: Observable<List<RoomParticipant>> =
        Observable.just(emptyList<RoomParticipant>()).concatWith(
            currentUserAndDevice.flatMapObservable { (currentUser, _) ->
                wall.currentAndFutureItems
                    .filterRoomParticipants()
                    .map { participants -> participants.filter { it.userSid != currentUser.sid } }
            }
        ).distinctUntilChanged()

    init {
        // skip(1) drops the count 0 of the seeded empty list. Because a later empty wall list is
        // also dropped as a duplicate, a count of 0 can only emit after some participant has
        // appeared. Example: counts 0 (skipped), 1, 0 means the second 0 ends the call.
        // combineLatest also needs the room status to have emitted at least once.
        Observables.combineLatest(
            wallRemoteRoomParticipantsList
                .map { it.size }
                .distinctUntilChanged()
                // Ignore the initial empty participant list
                .skip(1),
            wall.currentAndFutureItems.filterRoomStatus()
                .distinctUntilChanged()
        ).map { (remoteUserCount: Int, roomStatus: Room.Status) ->
            if ((remoteUserCount == 0) || (roomStatus == Room.Status.CLOSED)) {
                // takeUntil ends the subscription after the first true, so this runs at most once
                // per controller.
                roomController.onRemoteParticipantsGone()
                true
            } else {
                false
            }
        }.takeUntil { remoteLanvarioIsClosing ->
            remoteLanvarioIsClosing
        }.subscribeBy(
            onError = { roomController.onException(it) }
        ).addTo(compositeDisposable)
    }

    /**
     * Starts empty. InviteRemoteUserPendingCheck appends new pairs, and
     * roomInvitationsAndUsersList swaps in fresher wall versions of invitations already cached.
     */
    internal val cachedRoomInvitationsAndUsers: BehaviorSubject<List<RoomInvitationAndUser>> =
        BehaviorSubject.createDefault(emptyList())

    /**
     * Pairs an invitation with the user fetched when it was created; copy swaps in updated
     * invitations and keeps the user.
     */
    data class RoomInvitationAndUser(
        val roomInvitation: RoomInvitation,
        val remoteUser: User
    )

    /**
     * Each wall invitation is matched by sid against the latest cache; wall invitations with no
     * cached pair change nothing. The result is written back to the cache, so the next
     * withLatestFrom sees it. Example: cache [A pending] and wall A accepted give [A accepted].
     * This only emits on wall invitations, and its writes happen only while remoteUsers is
     * subscribed.
     */
    private val roomInvitationsAndUsersList: Observable<List<RoomInvitationAndUser>> =
        Observable.just(
            emptyList<RoomInvitationAndUser>()
        ).concatWith(
            wallRoomInvitations.withLatestFrom(
                cachedRoomInvitationsAndUsers
            ) { roomInvitation, cachedList ->
                cachedList.map { invitationAndUser ->
                    if (invitationAndUser.roomInvitation.sid == roomInvitation.sid) {
                        invitationAndUser.copy(roomInvitation = roomInvitation)
                    } else {
                        invitationAndUser
                    }
                }
            }.distinctUntilChanged().doOnNext { list -> cachedRoomInvitationsAndUsers.onNext(list) }
        )

    /**
     * For each cached invitation, it finds the participant with the same user sid and derives a
     * status. The flatMap over Observable.just acts as a plain map.
     */
    val remoteUsers: Observable<List<RemoteUser>> =
        Observable.just(emptyList<RemoteUser>()).concatWith(
            Observables.combineLatest(roomInvitationsAndUsersList, wallRemoteRoomParticipantsList).flatMap { (invitationsAndUsers, participants) ->
                Observable.just(
                    invitationsAndUsers.map { (roomInvitation, remoteUser) ->
                        RemoteUser(
                            remoteUser,
                            remoteUserStatus(roomInvitation, participants.firstOrNull { it.userSid == remoteUser.sid })
                        )
                    }
                )
            }
        ).distinctUntilChanged()

    /**
     * The invitation status sets the base value, and a participant status, if present, overrides
     * it; other participant statuses keep the base. Example: ACCEPTED with ACTIVE gives CONNECTED,
     * ACCEPTED with no participant gives CONNECTING, and PENDING with NEVER_ARRIVED gives
     * TIMED_OUT.
     */
    internal fun remoteUserStatus(
        roomInvitation: RoomInvitation,
        roomParticipant: RoomParticipant? = null
    ): RemoteUserStatus {
        var remoteUserStatus: RemoteUserStatus = when (roomInvitation.status) {
            RoomInvitation.Status.PENDING -> RemoteUserStatus.CALLING
            RoomInvitation.Status.ACCEPTED -> RemoteUserStatus.CONNECTING
            RoomInvitation.Status.TIMED_OUT -> RemoteUserStatus.TIMED_OUT
            RoomInvitation.Status.REJECTED -> RemoteUserStatus.REJECTED
            RoomInvitation.Status.CANCELED -> RemoteUserStatus.CANCELED
            else -> RemoteUserStatus.INVALID
        }
        roomParticipant?.status?.also {
            remoteUserStatus = when (it) {
                RoomParticipant.Status.ACTIVE -> RemoteUserStatus.CONNECTED
                RoomParticipant.Status.LEFT -> RemoteUserStatus.DISCONNECTED
                RoomParticipant.Status.NEVER_ARRIVED -> RemoteUserStatus.TIMED_OUT
                else -> remoteUserStatus
            }
        }
        return remoteUserStatus
    }

    /**
     * Fetches participants from the API first, so the returned status reflects server state rather
     * than the wall. It then reads one cache snapshot, reuses or creates an invitation, and wraps
     * the pair. Any API error fails the returned Single.
     */
    fun inviteRemoteUser(participantRequest: ParticipantRequestInternal): Single<InviteRemoteUserResult> {
        return lanvarioApi.listRoomParticipants(roomSid).flatMap { response ->
            cachedRoomInvitationsAndUsers.firstOrError()
                .flatMap(InviteRemoteUserPendingCheck(participantRequest, this))
                .map { (roomInvitation, remoteUser) ->
                    InviteRemoteUserResult(
                        RemoteUser(
                            remoteUser,
                            remoteUserStatus(
                                roomInvitation,
                                response.participants.firstOrNull { it.userSid == remoteUser.sid }
                            )
                        )
                    )
                }
        }
    }

    /**
     * Desired microphone state as stored on the wall for this user and device, for example by
     * updateMicrophoneStatus; it emits only once a matching audio item exists.
     */
    val microphoneActive: Observable<Boolean> = currentUserAndDevice.flatMapObservable { (currentUser, localDevice) ->
        wall.currentAndFutureItems.filterAudioTracks(currentUser.sid, localDevice.sid).map { it.data.active }
    }

    init {
        // Waits for both an active flag and a publish signal, then re-applies on either; while no
        // track is published the call is skipped.
        Observables.combineLatest(microphoneActive, localAudioTrackUpdated).subscribeBy(
            onNext = { (active, _) ->
                localAudioTrack?.setActive(active)
            },
            onError = roomController::onException
        ).addTo(compositeDisposable)
    }

    /**
     * Camera counterpart of microphoneActive, read from the video track wall item.
     */
    val cameraStatus: Observable<Boolean> = currentUserAndDevice.flatMapObservable { (currentUser, localDevice) ->
        wall.currentAndFutureItems.filterVideoTracks(currentUser.sid, localDevice.sid).map { it.data.active }
    }

    init {
        Observables.combineLatest(cameraStatus, localVideoTrackUpdated).subscribeBy(
            onNext = { (active, _) ->
                localVideoTrack?.setActive(active)
            },
            onError = roomController::onException
        ).addTo(compositeDisposable)
    }

    /**
     * Takes a single snapshot of the call status and the built wall item, and writes only if the
     * call is connected; otherwise the change is dropped, not queued. A written value comes back
     * through microphoneActive to the local track.
     */
    fun updateMicrophoneStatus(micOn: Boolean) {
        Observables.combineLatest(
            roomController.remoteCallStatus,
            currentUserAndDevice.map { (currentUser, localDevice) ->
                createAudioTrackWallItem(micOn, currentUser.sid, localDevice.sid)
            }.toObservable()
        ).take(1).subscribeBy(
            onNext = { (remoteCallStatus, audioTrackWallItem) ->
                if (remoteCallStatus is RemoteCallStatus.Connected) {
                    wall.addOrUpdate(audioTrackWallItem)
                    Log.d(TAG, "Updated audio track status to $micOn")
                }
            },
            onError = {
                roomController.onException(it)
                Log.e(TAG, "Error adding/updating AudioTrack wallItem, " + it.localizedMessage)
            }
        ).addTo(compositeDisposable)
    }

    /**
     * Same flow as updateMicrophoneStatus for the video item, which feeds cameraStatus.
     */
    fun updateCameraStatus(cameraOn: Boolean) {
        Observables.combineLatest(
            roomController.remoteCallStatus,
            currentUserAndDevice.map { (currentUser, localDevice) ->
                createVideoTrackWallItem(cameraOn, currentUser.sid, localDevice.sid)
            }.toObservable()
        ).take(1).subscribeBy(
            onNext = { (remoteCallStatus, videoTrackWallItem) ->
                if (remoteCallStatus is RemoteCallStatus.Connected) {
                    wall.addOrUpdate(videoTrackWallItem)
                    Log.d(TAG, "Updated cameraStatus on wall to $cameraOn")
                }
            },
            onError = {
                roomController.onException(it)
                Log.e(TAG, "Error adding/updating VideoTrack wallItem, " + it.localizedMessage)
            }
        ).addTo(compositeDisposable)
    }

    /**
     * Track references are cleared before the disconnect, so any emission before the composite is
     * disposed finds no track to toggle.
     */
    fun dispose() {
        localAudioTrack = null
        localVideoTrack = null
        localDataTrack = null
        mediaRoom.disconnect()
        compositeDisposable.dispose()
    }

    /**
     * Each field is assigned before its Updated signal, so the init combineLatest reads the new
     * track; signalling first would apply the state to the previous value. Playback is enabled
     * only on the first remote audio track.
     */
    fun publishTracks(videoCapturer: VideoCapturer) {
        localVideoTrack = mediaRoom.trackProvider.publishVideoTrack(videoCapturer)
        localVideoTrackUpdated.onNext(Unit)

        localAudioTrack = mediaRoom.trackProvider.publishAudioTrack()
        localAudioTrackUpdated.onNext(Unit)

        localDataTrack = mediaRoom.trackProvider.publishDataTrack()

        remoteAudioTracks.firstElement().subscribeBy(
            onSuccess = { it.enablePlayback(true) },
            onError = {
                roomController.onException(it)
            }
        ).addTo(compositeDisposable)
    }

    /**
     * Wall removal waits for currentUserAndDevice, so it may finish after the tracks below are
     * already unpublished.
     */
    fun unpublishTracks() {
        // Clear video and audio
        currentUserAndDevice.map {
            // The removed item ids are built from the user sid only, not the device sid.
            it.first.sid
        }.subscribeBy(
            onSuccess = {
                wall.remove(generateWallItemId("video:", it))
                wall.remove(generateWallItemId("audio:", it))
            },
            onError = { roomController.onException(it) }
        ).addTo(compositeDisposable)

        mediaRoom.trackProvider.unpublishVideoTrack()
        localVideoTrack = null

        mediaRoom.trackProvider.unpublishAudioTrack()
        localAudioTrack = null

        mediaRoom.trackProvider.unpublishDataTrack()
        localDataTrack = null

        // Mirrors publishTracks: playback is turned off for the first remote audio track the
        // stream emits.
        remoteAudioTracks.firstElement().subscribeBy(
            onSuccess = { it.enablePlayback(false) },
            onError = { roomController.onException(it) }
        ).addTo(compositeDisposable)
    }

    /**
     * Creates the invitation first, then fetches the invited user so the result carries both.
     * Each request is retried on its own with RetryHttpRequest, and a remaining error is logged.
     */
    internal fun createRoomInvitationAndUser(remoteUserSid: String): Single<RoomInvitationAndUser> =
        currentUserAndDevice.flatMap { (currentUser, localDevice) ->

            Log.d(
                TAG,
                "Creating room invitation -- " +
                    "roomSid: $roomSid, " +
                    "fromDeviceSid: ${localDevice.sid} " +
                    "fromUserSid: ${currentUser.sid} " +
                    "toUserSid: $remoteUserSid"
            )

            // doOnError is downstream of both retries, so it logs only the error left after
            // retrying. If getUser still fails, the invitation already exists on the server but is
            // neither returned nor cached.
            lanvarioApi.createRoomInvitation(
                roomSid = roomSid,
                body = CreateRoomInvitationRequest(
                    fromDeviceSid = localDevice.sid,
                    fromUserSid = currentUser.sid,
                    toUserSid = remoteUserSid
                )
            ).map { it.invitation }
                .compose(RetryHttpRequest())
                .flatMap { roomInvitation ->
                    lanvarioApi.getUser(remoteUserSid).compose(RetryHttpRequest())
                        .map { RoomInvitationAndUser(roomInvitation, it.user) }
                }
                .doOnSuccess { Log.d(TAG, "Room invitation created: ${it.roomInvitation.sid}") }
                .doOnError { error ->
                    Log.e(TAG, "Error creating room invitation: $remoteUserSid", error)
                    if (error is HttpException) {
                        error.logHttpErrorResponse(TAG)
                    }
                }
        }

    /**
     * Resolves the external ID within the local participant's company, then delegates to
     * createRoomInvitationAndUser, which fetches the same user again by sid. Here the logging sits
     * upstream of RetryHttpRequest, unlike in createRoomInvitationAndUser.
     */
    internal fun createRoomInvitationAndUserWithExternalUserId(remoteUserExternalSid: String): Single<RoomInvitationAndUser> =
        roomController.localParticipant.firstOrError().flatMap { currentUser ->
            lanvarioApi.getUserByExternalUserId(
                companySid = currentUser.companySid,
                externalUserId = remoteUserExternalSid
            ).map { it.user }
                .doOnSuccess { Log.d(TAG, "Found user ${it.sid} for external user ID: $remoteUserExternalSid") }
                .doOnError { error ->
                    Log.e(TAG, "Error getting user for external user ID: $remoteUserExternalSid", error)
                    if (error is HttpException) {
                        error.logHttpErrorResponse(TAG)
                    }
                }
                .compose(RetryHttpRequest())
                .flatMap { remoteUser -> createRoomInvitationAndUser(remoteUser.sid) }
        }

    /**
     * Each send helper wraps its payload in one variant of DataTrackMessage's type before sending.
     */
    fun sendCameraFrameInfo(cameraFrame: CameraFrame) {
        val msg = DataTrackMessage(DataTrackMessage.Type.CameraFrame(cameraFrame))
        sendDataTrackMessage(msg)
    }

    fun sendTrackableMessage(trackableList: List<Trackable>) {
        val arTrackables = ArTrackables(trackableList)
        val msg = DataTrackMessage(DataTrackMessage.Type.ArTrackables(arTrackables))
        sendDataTrackMessage(msg)
    }

    fun sendAnchorMessage(anchorList: List<Anchor>) {
        val arAnchors = ArAnchors(anchorList)
        val msg = DataTrackMessage(DataTrackMessage.Type.ArAnchors(arAnchors))
        sendDataTrackMessage(msg)
    }

    /**
     * Sends the message as protobuf bytes, the format remoteDataTrackMessages parses.
     */
    fun sendDataTrackMessage(message: DataTrackMessage) {
        localDataTrack?.apply {
            send(ByteBuffer.wrap(message.protoMarshal()))
        }
    }
}
