/*
 * Drives one room session on top of a shared wall and an optional remote video controller.
 * Reactive streams derive the local user and device from the session controller, and these feed
 * heartbeats, streemshot and GPS request filtering, and uploads. A behavior subject of room
 * component flags is the shared state that the tutorial, video and remote lanvario parts read and
 * update. Any error routed through onException ends in exitRoom, which stops the heartbeat, leaves
 * the room, disconnects the wall and completes roomExitCode with the exit reason.
 */
package pro.lanvario.sdk.internal

import android.location.Location
import android.util.Log

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject

import java.util.concurrent.TimeUnit

import org.koin.core.get

import retrofit2.HttpException

import pro.lanvario.commons.model.proto.Device
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.Size
import pro.lanvario.commons.model.proto.User
import pro.lanvario.commons.model.proto.room.ar.Anchor
import pro.lanvario.commons.model.proto.room.ar.Trackable
import pro.lanvario.model.proto.CameraFrame
import pro.lanvario.model.proto.CameraIntrinsics
import pro.lanvario.model.proto.Tutorial
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.api.leaveRoom
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.filterAddedOrExistingItems
import pro.lanvario.sdk.internal.extensions.filterGpsNotFulfilled
import pro.lanvario.sdk.internal.extensions.filterGpsRequests
import pro.lanvario.sdk.internal.extensions.filterHeartbeat
import pro.lanvario.sdk.internal.extensions.filterRoomStrings
import pro.lanvario.sdk.internal.extensions.filterStreemshotRequests
import pro.lanvario.sdk.internal.extensions.requestedFor
import pro.lanvario.sdk.internal.extensions.requestedOf
import pro.lanvario.sdk.internal.extensions.thatHaveNotBeenHandled
import pro.lanvario.sdk.internal.remotestreem.InviteRemoteUserResult
import pro.lanvario.sdk.internal.remotestreem.RemoteLanvarioController
import pro.lanvario.sdk.internal.remotestreem.RemoteUserStatus
import pro.lanvario.sdk.internal.remotestreem.VideoCapturer
import pro.lanvario.sdk.internal.upload.UploadManager
import pro.lanvario.sdk.internal.upload.db.QueuedFileDao
import pro.lanvario.sdk.internal.util.RetryHttpRequest
import pro.lanvario.sdk.internal.util.Orientation
import pro.lanvario.sdk.internal.util.createGpsStatusWallItem
import pro.lanvario.sdk.internal.util.createGpsWallItem
import pro.lanvario.sdk.internal.util.createHeartbeatWallItem
import pro.lanvario.sdk.internal.util.createTutorialWallItem
import pro.lanvario.sdk.internal.util.logHttpErrorResponse
import pro.lanvario.sdk.internal.wall.LanvarioWall
import pro.lanvario.sdk.internal.wall.TypedWallItem

/**
 * Takes the room id, wall, API and upload queue from the caller, and gets the upload manager and
 * remote controller scope from Koin.
 */
internal class RoomController constructor(
    sessionController: SessionController,
    private val wall: LanvarioWall,
    val roomId: String,
    private val lanvarioApi: LanvarioApi,
    private val queuedFileDao: QueuedFileDao
) : LanvarioKoinComponent {

    /**
     * Holds the room component flags. Each update copies the current value, so the `value!!` reads
     * depend on this default always being present.
     */
    private val _activeComponents: BehaviorSubject<RoomComponents> =
        BehaviorSubject.createDefault(RoomComponents(callControls = true))
    /**
     * A SingleSubject keeps only its first success, so roomExitCode carries the first completed
     * exit and later ones are dropped.
     */
    private val _roomExitCode: SingleSubject<RoomExit> = SingleSubject.create()
    /**
     * Has no default value, so subscribers see nothing until setLocalParticipantSessionConfig is
     * first called.
     */
    private val _localParticipantSessionConfig: BehaviorSubject<SessionConfig> = BehaviorSubject.create()
    private val compositeDisposable = CompositeDisposable()
    /**
     * Holds the publishTracks subscriptions apart from compositeDisposable, so unpublishTracks can
     * drop them without touching the heartbeat or uploads.
     */
    private val lanvarioLifecycleDisposable = CompositeDisposable()
    /**
     * Setting a new disposable here disposes the previous one, so only one camera frame waits at a
     * time.
     */
    private val pendingCameraFrame = SerialDisposable()
    private val uploadManager: UploadManager = get()

    private var _remoteLanvarioController: RemoteLanvarioController? = null

    val activeComponents: Observable<RoomComponents>
        get() = _activeComponents

    val roomExitCode: Single<RoomExit>
        get() = _roomExitCode

    /**
     * Passes on only logged-in states, so any stream built on it waits while the session has no
     * logged-in user.
     */
    val localParticipant: Observable<User> =
        sessionController.currentUser
            .filter { it is CurrentUser.LoggedIn }
            .cast(CurrentUser.LoggedIn::class.java)
            .map { it.user }

    val localParticipantSessionConfig: Observable<SessionConfig>
        get() = _localParticipantSessionConfig

    /**
     * Emits once per false-to-true change of remoteLanvario, so each activation yields one
     * controller; the behavior subject replays an active state to late subscribers.
     */
    val remoteLanvarioActive: Observable<Boolean> =
        activeComponents
            .map { it.remoteLanvario }
            .distinctUntilChanged()
            .filter { it }

    /**
     * The `!!` holds because getOrCreateRemoteLanvarioController sets the field before it raises
     * remoteLanvario, and endRemoteLanvario lowers the flag before clearing the field; the filter
     * upstream drops false, so a null field is never read here.
     */
    val remoteLanvarioController: Observable<RemoteLanvarioController> =
        remoteLanvarioActive
            .map { _remoteLanvarioController!! }

    /**
     * Pairs the first logged-in user with the first device and fails if either source completes
     * without a value. The heartbeat, request filters, uploads, GPS and exit all start from this
     * pair.
     */
    val currentUserAndDevice: Single<Pair<User, Device>> =
        localParticipant.firstOrError().zipWith(sessionController.device.firstOrError())

    private val _showCameraView = BehaviorSubject.createDefault(true)
    val showCameraView: Observable<Boolean>
        get() = _showCameraView.distinctUntilChanged()

    /**
     * Starts as NotConnected and stays there until a remote lanvario becomes active.
     */
    val remoteCallStatus: Observable<RemoteCallStatus> = Observable.just<RemoteCallStatus>(RemoteCallStatus.NotConnected)
        .concatWith(remoteLanvarioController.switchMap { it.remoteUsers }
            .map { remoteUsers ->
                when {
                    // Priority is Calling, then Connecting, then Connected, and the user is the
                    // first one in list order with that status. For example, users [A CONNECTED, B
                    // CALLING] give Calling(B).
                    remoteUsers.any { it.remoteUserStatus == RemoteUserStatus.CALLING } ->
                        RemoteCallStatus.Calling(remoteUsers.first { it.remoteUserStatus == RemoteUserStatus.CALLING }.user)
                    remoteUsers.any { it.remoteUserStatus == RemoteUserStatus.CONNECTING } ->
                        RemoteCallStatus.Connecting(remoteUsers.first { it.remoteUserStatus == RemoteUserStatus.CONNECTING }.user)
                    remoteUsers.any { it.remoteUserStatus == RemoteUserStatus.CONNECTED } ->
                        RemoteCallStatus.Connected(remoteUsers.first { it.remoteUserStatus == RemoteUserStatus.CONNECTED }.user)
                    else -> RemoteCallStatus.NotConnected
                }
            })
        .distinctUntilChanged()

    /**
     * Shared, so all subscribers use one upstream subscription to the wall instead of filtering it
     * once each.
     */
    val streemshotRequest: Observable<TypedWallItem<WallItem.StreemshotRequest>> =
        currentUserAndDevice.flatMapObservable { (currentUser, currentDevice) ->
            filterStreemshotRequests(filterAddedOrExistingItems(wall.currentAndFutureEvents))
                .requestedOf(currentUser.sid, currentDevice.sid)
                .thatHaveNotBeenHandled(queuedFileDao)
        }.share()

    /**
     * Not shared, so each subscriber runs its own filtering of the wall.
     */
    val gpsRequest: Observable<TypedWallItem<WallItem.ArtifactRequest>> =
        currentUserAndDevice.flatMapObservable { (currentUser, currentDevice) ->
            filterGpsRequests(filterAddedOrExistingItems(wall.currentAndFutureEvents))
                .requestedFor(currentUser.sid, currentDevice.sid)
                .filterGpsNotFulfilled(wall)
        }

    private val orientationUpdate = PublishSubject.create<Orientation>()
    /**
     * Duplicates are dropped first, and a value is emitted only after 500 ms with no new value.
     * For example, A at 0 ms, B at 200 ms and A at 400 ms give a single A at 900 ms.
     */
    val orientationValue: Observable<Orientation> =
        orientationUpdate
            .distinctUntilChanged()
            .debounce(500, TimeUnit.MILLISECONDS)
            .share()

    /**
     * Feeds orientationUpdate, the only source of orientationValue.
     */
    fun updateOrientationValue(orientation: Orientation) {
        orientationUpdate.onNext(orientation)
    }

    /**
     * Continues numbering from the local user's existing heartbeat. A wall item with count 7 gives
     * a start of 8, and with no heartbeat on the wall the start is 0.
     */
    private fun findStartingHeartbeatCount(currentUserSid: String, deviceSid: String): Single<Int> =
        filterHeartbeat(wall.currentItems, currentUserSid,deviceSid)
            .map { it.data.count + 1 }
            .first(0)

    /**
     * The interval index starts at 0, so with a start of 8 the counts are 8, 9, 10 and onward. The
     * first is posted after one second and the next every five seconds. The subscription lives in
     * compositeDisposable, so exitRoom stops it, and an error in it exits the room.
     */
    init {
        // Periodically posts a heartbeat wall item for the local user and device.
        currentUserAndDevice.flatMapObservable { (currentUser, currentDevice) ->
            findStartingHeartbeatCount(currentUser.sid, currentDevice.sid).flatMapObservable { startingHeartbeatCount ->
                Observable.interval(
                    HEARTBEAT_INITIAL_DELAY_SECONDS,
                    HEARTBEAT_PERIOD_SECONDS,
                    TimeUnit.SECONDS,
                    Schedulers.computation()
                ).map { interval ->
                    createHeartbeatWallItem(
                        currentUser.sid,
                        currentDevice.sid,
                        startingHeartbeatCount + interval.toInt()
                    )
                }
            }
        }.subscribeBy(
            onError = { onException(it) },
            onNext = { wall.addOrUpdate(it) }
        ).addTo(compositeDisposable)
    }

    /**
     * Because remoteLanvarioController emits once per activation, each new activation gets tracks
     * published with this capturer until unpublishTracks clears the subscription.
     */
    fun publishTracks(videoCapturer: VideoCapturer) {
        remoteLanvarioController
            .subscribeBy(
                onError = this::onException,
                onNext = { it.publishTracks(videoCapturer) }
            )
            .addTo(lanvarioLifecycleDisposable)
    }

    fun unpublishTracks() {
        // Cleared rather than disposed, so later publishTracks and sendCameraFrameInfo calls
        // subscribe again.
        lanvarioLifecycleDisposable.clear()
        pendingCameraFrame.set(null)
        // Acts only on a controller that exists right now, and does nothing otherwise.
        _remoteLanvarioController?.unpublishTracks()
    }

    /**
     * The upload manager queues the image with the local user, device and room on the io
     * scheduler. Failures are only logged and do not exit the room. The subscription sits in
     * compositeDisposable, so exitRoom or dispose cancels a queueing that is still pending.
     */
    fun uploadStreemshot(
        streemshotRequest: TypedWallItem<WallItem.StreemshotRequest>,
        imageData: ByteArray,
        pose: Pose? = null,
        featurePoints: List<Point>? = null,
        cameraIntrinsics: CameraIntrinsics? = null,
        imageDimensions: Size
    ) {
        Log.d(TAG, "Starting streemshot request fulfillment")
        currentUserAndDevice.flatMap { (currentUser, currentDevice) ->
            uploadManager.queueStreemshot(
                streemshotRequest,
                currentUser.sid,
                currentDevice.sid,
                roomId,
                imageData,
                pose,
                featurePoints,
                cameraIntrinsics,
                imageDimensions
            )
        }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { Log.e(TAG, "Error fulfilling streemshot request", it) },
                onSuccess = { Log.d(TAG, "Fulfilled streemshot request successfully with id ${it.id}") }
            ).addTo(compositeDisposable)
    }

    /**
     * Queued like uploadStreemshot, tied to the given streemshot and to the wall item it answers.
     * Errors are only logged.
     */
    fun uploadStreemshotRevision(
        streemshotId: String,
        inResponseToWallItemId: String,
        arElements: List<WallItem.StreemshotRevision.ARElement>? = null,
        streemshotRevision: ByteArray
    ) {
        Log.d(TAG, "Starting streemshot revision fulfillment")
        currentUserAndDevice.flatMap { (currentUser, currentDevice) ->
            uploadManager.queueStreemshotRevision(
                streemshotId,
                inResponseToWallItemId,
                currentUser.sid,
                currentDevice.sid,
                roomId,
                arElements,
                streemshotRevision
            )
        }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { Log.e(TAG, "Error uploading streemshot revision", it) },
                onSuccess = { Log.d(TAG, "Uploaded streemshot revision successfully with id: " + it.id) }
            ).addTo(compositeDisposable)
    }

    /**
     * With a location, builds a full GPS item that includes the address. With a null location,
     * builds a status-only item for the request. Either item is added to the wall, not updated.
     */
    fun sendGps(
        forWallItemId: String,
        location: Location?,
        formattedAddress: String?,
        status: WallItem.Artifact.Status,
    ) {
        // An error here goes through onException, so a failed GPS send exits the room before the
        // log line is written.
        currentUserAndDevice.map { (currentUser, currentDevice) ->
            if (location != null) {
                createGpsWallItem(
                    location,
                    formattedAddress,
                    forWallItemId,
                    status,
                    currentUser.sid,
                    currentDevice.sid
                )
            } else {
                createGpsStatusWallItem(
                    status,
                    forWallItemId,
                    currentUser.sid,
                    currentDevice.sid
                )
            }
        }.subscribeBy(
            onError = {
                this.onException(it)
                Log.e(TAG, "Error adding/updating unfulfilled gps request, ${it.localizedMessage}")
            },
            onSuccess = { wall.add(it) }
        ).addTo(compositeDisposable)
    }

    fun sendCameraFrameInfo(cameraFrame: CameraFrame) {
        // Waits for the remote lanvario to become active if it is not yet; only the latest
        // pending frame is kept, and unpublishTracks cancels it.
        pendingCameraFrame.set(remoteLanvarioController.take(1).subscribeBy(
            onError = this::onException,
            onNext = { it.sendCameraFrameInfo(cameraFrame) }
        ))
    }

    fun sendTrackableList(trackableList: List<Trackable>) {
        // Does nothing while no remote lanvario controller exists.
        _remoteLanvarioController?.sendTrackableMessage(trackableList)
    }

    /**
     * Does nothing while no remote lanvario controller exists.
     */
    fun sendAnchorList(anchorList: List<Anchor>) {
        _remoteLanvarioController?.sendAnchorMessage(anchorList)
    }

    /**
     * Returns the content of the one room string item whose id matches. An empty id returns ""
     * without reading the wall. No match or several matches fail with IllegalStateException, with
     * the error from singleOrError as the cause.
     */
    fun getRoomStringContent(roomStringId: String): Single<String> {
        return if (roomStringId.isEmpty()) {
            Single.just("")
        } else {
            filterRoomStrings(wall.currentItems)
                .filter { it.data.id == roomStringId }
                .map { it.data.content }
                .singleOrError()
                .onErrorResumeNext { error ->
                    Single.error<String>(IllegalStateException("No room string found for id $roomStringId", error))
                }
        }
    }

    /**
     * Raises only the video flag and keeps every other component flag as it is.
     */
    fun startVideo() {
        _activeComponents.onNext(
            _activeComponents.value!!.copy(video = true)
        )
    }

    fun updateCameraStatus(cameraOn: Boolean) {
        // Blocks the calling thread until a remote lanvario is active, and indefinitely if none ever
        // starts; the camera status is sent before the view flag changes.
        remoteLanvarioController.blockingFirst().updateCameraStatus(cameraOn)
        _showCameraView.onNext(cameraOn)
    }

    /**
     * Adds or updates the tutorial wall items first, then raises the tutorial flag with the first
     * tutorial's id as the starting id. An empty list fails at tutorials[0] after nothing was
     * added.
     */
    fun addAndStartTutorials(tutorials: List<Tutorial>) {
        val tutorialWallItems = tutorials.map { it.createTutorialWallItem() }
        tutorialWallItems.forEach {
            wall.addOrUpdate(it)
        }
        _activeComponents.onNext(
            _activeComponents.value!!.copy(
                tutorial = true,
                startingTutorialId = tutorials[0].id
            )
        )
    }

    fun setLocalParticipantSessionConfig(sessionConfig: SessionConfig) {
        _localParticipantSessionConfig.onNext(sessionConfig)
    }

    /**
     * If no controller exists yet, creating one raises the remoteLanvario flag before the invite
     * is sent.
     */
    fun inviteParticipant(participantRequest: ParticipantRequestInternal): Single<InviteRemoteUserResult> =
        getOrCreateRemoteLanvarioController().inviteRemoteUser(participantRequest)

    /**
     * The Koin scope is closed in endRemoteLanvario, so a call after that creates a fresh
     * controller.
     */
    fun getOrCreateRemoteLanvarioController(): RemoteLanvarioController =
        _remoteLanvarioController ?: getKoin().getOrCreateScope(Scope.REMOTE_LANVARIO.name, Scope.REMOTE_LANVARIO)
            .get<RemoteLanvarioController>().also {
                // The field must be assigned before the flag is raised below, or the `!!` in
                // remoteLanvarioController would see null.
                _remoteLanvarioController = it
                _activeComponents.onNext(
                    _activeComponents.value!!.copy(
                        remoteLanvario = true
                    )
                )
            }

    /**
     * Clearing first stops the heartbeat, any pending uploads and any earlier exit chain. The new
     * exit chain is then added to the same composite, so a later exitRoom call cancels this one
     * while it is still running.
     */
    fun exitRoom(exitCode: String = "lanvario:room:exit", e: Throwable? = null) {
        compositeDisposable.clear()
        localParticipant
            .firstOrError()
            .observeOn(Schedulers.io())
            .flatMapCompletable { currentUser ->
                wall.remove("heartbeat:${currentUser.sid}")
                // The leave-room call is made only while a remote lanvario is active; otherwise exit
                // just removes the heartbeat.
                if (_activeComponents.value?.remoteLanvario == false) {
                    Completable.complete()
                } else {
                    // Leaves the room for the local user through the retry transformer, and keeps
                    // only completion or error.
                    lanvarioApi.leaveRoom(roomId, currentUser.sid)
                        .doOnSuccess { Log.d(TAG, "Successfully left room with id: ${it.roomParticipant?.roomSid}") }
                        .doOnError {
                            Log.e(TAG, "Error leaving the room with id: $roomId", it)
                            // HTTP failures also have their error response logged.
                            if (it is HttpException) {
                                logHttpErrorResponse(it, TAG)
                            }
                        }
                        .compose(RetryHttpRequest())
                        .ignoreElement()
                }
            }
            .andThen(Single.just(RoomExit(exitCode, e)))
            .onErrorReturn {
                // Any failure while leaving becomes a lanvario:error exit, combined with the cause
                // that triggered the exit when there was one.
                RoomExit("lanvario:error", if (e != null) CompositeException(e, it) else it)
            }
            .subscribeBy(
                onSuccess = {
                    if (_remoteLanvarioController != null) {
                        // Only a room that created a remote controller has its remote part ended.
                        // Then the wall is disconnected and the exit reason is published last.
                        endRemoteLanvario()
                    }
                    wall.disconnect()
                    _roomExitCode.onSuccess(it)
                }
            ).addTo(compositeDisposable)
    }

    /**
     * Called from exitRoom and onRemoteParticipantsGone, and each call lowers the remoteLanvario
     * flag.
     */
    private fun endRemoteLanvario() {
        // The flag is lowered before the field is cleared so remoteLanvarioController never maps
        // while the field is null.
        _activeComponents.onNext(
            _activeComponents.value!!.copy(
                remoteLanvario = false
            )
        )
        _remoteLanvarioController = null
        // Closing the scope releases this controller so the next getOrCreateRemoteLanvarioController
        // builds a new one.
        getKoin().getScope(Scope.REMOTE_LANVARIO.name).close()
    }

    /**
     * Routes every stream error into an exit with the lanvario:error code, keeping the throwable
     * as the exit's cause.
     */
    fun onException(e: Throwable) {
        Log.e(TAG, "Lanvario encountered an error", e)
        exitRoom("lanvario:error", e)
    }

    /**
     * Once disposed, the composite disposes anything added to it later, so uploads, GPS sends and
     * exits started after this do not run.
     */
    fun dispose() {
        Log.d(TAG, "Exiting")
        compositeDisposable.dispose()
    }

    /**
     * Exits with the help code. The leave and disconnect steps are the same as for a normal exit.
     */
    fun getHelp() {
        exitRoom("lanvario:room:help")
    }

    /**
     * Ends the remote part, then leaves the room only when startingTutorialId is present and
     * blank. A null id or a real tutorial id keeps the room open.
     */
    fun onRemoteParticipantsGone() {
        endRemoteLanvario()
        if (_activeComponents.value?.startingTutorialId?.isBlank() == true) exitRoom()
    }

    /**
     * The tutorial flag is lowered before the exit, so activeComponents subscribers see the
     * tutorial end before the wall disconnects.
     */
    fun onTutorialExited(exitCode: String) {
        Log.i(TAG, "Tutorial exited with code: $exitCode")
        _activeComponents.onNext(
            _activeComponents.value!!.copy(
                tutorial = false
            )
        )
        exitRoom(exitCode)
    }

    /**
     * The heartbeat timing means the first heartbeat comes one second after the user and device
     * resolve, and then one comes every five seconds.
     */
    companion object {
        private val TAG: String = RoomController::class.java.simpleName
        private const val HEARTBEAT_INITIAL_DELAY_SECONDS = 1L
        private const val HEARTBEAT_PERIOD_SECONDS = 5L
    }
}
