/*
 * Runs one room session on top of the room wall and the session controller. On creation it posts
 * the local user's wall item, then a heartbeat that continues the count already on the wall. It
 * watches the wall for streemshot and GPS requests aimed at this user and device. It also derives
 * one remote call status from the remote users, the session config and the exit flag. Touch and
 * drawing input is routed by the current tool into local laser and draw streams, and forwarded to
 * the remote lanvario controller when one exists. That controller is created lazily in a Koin
 * scope and torn down on exit or when remote participants leave. exitRoom is where roomExitCode
 * gets its value.
 */
package pro.lanvario.sdk.internal

import android.location.Location
import android.util.Log
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.google.ar.core.exceptions.UnavailableException
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.ObservableSource
import io.reactivex.SingleSource
import io.reactivex.exceptions.CompositeException
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.Observables
import java.util.concurrent.TimeUnit
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject
import pro.lanvario.commons.model.proto.Device
import pro.lanvario.commons.model.proto.User
import pro.lanvario.commons.model.proto.room.ar.Anchor
import pro.lanvario.commons.model.proto.room.ar.Trackable
import pro.lanvario.model.proto.CameraFrame
import pro.lanvario.model.proto.DrawUpdate
import pro.lanvario.model.proto.LaserUpdate
import pro.lanvario.model.proto.RoomString
import pro.lanvario.model.proto.ToolEventType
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
import pro.lanvario.sdk.internal.extensions.filterRemoteUserAndDeviceIds
import pro.lanvario.sdk.internal.extensions.filterRoomStrings
import pro.lanvario.sdk.internal.extensions.filterStreemshotRequests
import pro.lanvario.sdk.internal.extensions.requestedFor
import pro.lanvario.sdk.internal.extensions.requestedOf
import pro.lanvario.sdk.internal.extensions.thatHaveNotBeenHandled
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.model.CurrentUser
import pro.lanvario.sdk.internal.model.InviteRemoteUserResult
import pro.lanvario.sdk.internal.model.RemoteCallStatus
import pro.lanvario.sdk.internal.model.RemoteUser
import pro.lanvario.sdk.internal.model.RemoteUserStatus
import pro.lanvario.sdk.internal.model.RoomComponents
import pro.lanvario.sdk.internal.model.RoomExit
import pro.lanvario.sdk.internal.model.RoomSetupState
import pro.lanvario.sdk.internal.model.RoomStringId
import pro.lanvario.sdk.internal.remotestreem.RemoteLanvarioController
import pro.lanvario.sdk.internal.remotestreem.VideoCapturer
import pro.lanvario.sdk.internal.telecom.LanvarioDisconnectCause
import pro.lanvario.sdk.internal.telecom.TelecomController
import pro.lanvario.sdk.internal.upload.UploadManager
import pro.lanvario.sdk.internal.upload.db.QueuedFileDao
import pro.lanvario.sdk.internal.upload.model.QueuedFile
import pro.lanvario.sdk.internal.util.RetryHttpRequest
import pro.lanvario.sdk.internal.util.WALLITEM_HEARTBEAT_ID_PREFIX
import pro.lanvario.sdk.internal.util.createGpsWallItemFulfilled
import pro.lanvario.sdk.internal.util.createGpsWallItemNotFulfilled
import pro.lanvario.sdk.internal.util.createHeartbeatWallItem
import pro.lanvario.sdk.internal.util.createTutorialWallItem
import pro.lanvario.sdk.internal.util.createUserWallItem
import pro.lanvario.sdk.internal.util.generateWallItemId
import pro.lanvario.sdk.internal.util.logHttpErrorResponse
import pro.lanvario.sdk.internal.wall.RoomWall
import pro.lanvario.sdk.internal.wall.TypedWallItem
import retrofit2.HttpException

/**
 * Owns two disposable groups. compositeDisposable holds the room-wide subscriptions and is cleared
 * when an exit starts. lanvarioLifecycleDisposable holds only the track-publishing subscriptions.
 * roomId is sent with uploads and with the leave-room call. queuedFileDao is used to skip
 * streemshot requests that have already been handled.
 */
internal class RoomController(
    internal val sessionController: SessionController,
    internal val wall: RoomWall,
    val roomId: String,
    internal val lanvarioApi: LanvarioApi,
    private val queuedFileDao: QueuedFileDao
) : LanvarioKoinComponent {

    /**
     * Holds stateless mappers, filters and handlers used by the instance pipelines; the ones that
     * need instance state take the controller as a parameter.
     */
    companion object {
        internal val TAG: String = RoomController::class.java.simpleName
        /**
         * The first heartbeat goes out 1 second after subscription, then one every 5 seconds. With
         * a starting count of 5, ticks 0, 1 and 2 arrive at 1 s, 6 s and 11 s and carry counts 5,
         * 6 and 7.
         */
        private const val HEARTBEAT_INITIAL_DELAY_SECONDS = 1L
        private const val HEARTBEAT_PERIOD_SECONDS = 5L
        /**
         * This pair is emitted first by remoteUserAndDeviceIds, so subscribers get a value before
         * any remote user shows up on the wall.
         */
        const val NO_REMOTE_USER = "noRemoteUserId"
        const val NO_REMOTE_DEVICE = "noRemoteDeviceId"

        /**
         * Posts a heartbeat every HEARTBEAT_PERIOD_SECONDS, counting on from the starting count.
         */
        private fun heartbeatItemMapper(currentUser: User, device: Device) =
            Function<Int, ObservableSource<WallItem>> { startingHeartbeatCount ->
                Observable.interval(
                    HEARTBEAT_INITIAL_DELAY_SECONDS,
                    HEARTBEAT_PERIOD_SECONDS,
                    TimeUnit.SECONDS,
                    Schedulers.computation()
                ).map { interval ->
                    createHeartbeatWallItem(
                        currentUser.sid,
                        device.sid,
                        startingHeartbeatCount + interval.toInt()
                    )
                }
            }

        /**
         * Resumes counting after an existing heartbeat: a last count of 4 gives 5.
         */
        private val startingHeartbeatCountMapper =
            Function<TypedWallItem<WallItem, WallItem.Heartbeat>, Int> { it.data.count + 1 }

        /**
         * The caller of a ringing incoming call is the remote user.
         */
        private val incomingCallStatusMapper = Function<RoomSetupState, RemoteCallStatus> {
            // Inside with, this is the incoming call info; it travels beside a User built from the
            // caller fields of that same info.
            if (it is RoomSetupState.IncomingCall) with(it.incomingCallInfo) {
                RemoteCallStatus.IncomingCall(User(sid = callerSid, name = callerUserName, avatar = callerAvatarUrl), this)
            } else RemoteCallStatus.NotConnected
        }

        /**
         * Used by remoteLanvarioActive to read only the remote lanvario flag out of each
         * components update.
         */
        private val remoteLanvarioActiveMapper = Function<RoomComponents, Boolean> { it.remoteLanvario }

        private val remoteLanvarioActiveFilter = Predicate<Boolean> { it }

        /**
         * The call status of the remote users, turned into Disconnecting when a remote user of a
         * remote session leaves the call.
         */
        private fun remoteCallStatusFlatMapper(controller: RoomController) =
            Function<SessionConfig, ObservableSource<RemoteCallStatus>> { sessionConfig ->
                controller.remoteLanvarioController
                    .switchMap { it.getRemoteUsers() }
                    .map<RemoteCallStatus> { controller.getRemoteCallStatusFromRemoteUsers(it) }
                    .startWith(RemoteCallStatus.NotConnected)
                    .buffer(2, 1)
                    .filter { it.size == 2 }
                    .map { (previous, current) ->
                        controller.watchForRemoteDisconnectingStatus(sessionConfig, previous, current)
                    }
            }

        /**
         * Turns the status into Disconnecting while the local user exits; telecom is told when the
         * call is connected.
         */
        private fun remoteCallStatusSwitchMapper(controller: RoomController) =
            Function<RemoteCallStatus, ObservableSource<RemoteCallStatus>> { remoteStatus ->
                Observables.combineLatest(controller.localParticipant, controller.exitInProgress)
                    .map { (localUser, exiting) ->
                        controller.watchForLocalDisconnectingStatus(remoteStatus, localUser, exiting)
                    }
                    .doOnNext {
                        // This runs upstream of distinctUntilChanged, so setActive is called on
                        // every Connected value produced here, including repeats caused by
                        // localParticipant emitting again.
                        if (it is RemoteCallStatus.Connected) controller.telecomController.setActive()
                    }
            }

        /**
         * Upload failures are only logged; the room stays open and nothing is retried here.
         */
        private val uploadStreemshotErrorHandler: (Throwable) -> Unit = {
            LanvarioLog.logError(TAG, "Error fulfilling streemshot request", it)
        }

        /**
         * startTimeMs is taken in uploadStreemshot before queueing, so the logged duration runs
         * until the queueStreemshot Single succeeds.
         */
        private fun uploadStreemshotSuccessHandler(startTimeMs: Long): (QueuedFile) -> Unit = {
            LanvarioLog.logInfo(
                TAG,
                "Fulfilled streemshot request successfully with id ${it.id} in ${System.currentTimeMillis() - startTimeMs} ms"
            )
        }

        private val uploadStreemshotRevisionErrorHandler: (Throwable) -> Unit = {
            LanvarioLog.logError(TAG, "Error uploading streemshot revision", it)
        }

        private val uploadStreemshotRevisionSuccessHandler: (QueuedFile) -> Unit = {
            Log.d(TAG, "Uploaded streemshot revision successfully with id: ${it.id}")
        }

        /**
         * A location fulfills the GPS request; without one only the status is sent.
         */
        private fun sendGpsMapper(
            location: Location?,
            forWallItemId: String,
            formattedAddress: String?,
            status: WallItem.Artifact.Status
        ) = Function<Pair<User, Device>, WallItem> { (currentUser, currentDevice) ->
            if (location != null) {
                // A null formattedAddress is sent as an empty string.
                createGpsWallItemFulfilled(
                    currentUser.sid,
                    currentDevice.sid,
                    forWallItemId,
                    location,
                    formattedAddress ?: ""
                )
            } else {
                // forWallItemId links this reply to the GPS request item it answers, so the
                // request can be seen as handled.
                createGpsWallItemNotFulfilled(
                    currentUser.sid,
                    currentDevice.sid,
                    forWallItemId,
                    status
                )
            }
        }

        /**
         * A tap is a short touch released with the arrow tool selected.
         */
        private val arrowTapEventFilter = Predicate<Pair<MotionEvent, SessionConfig.Tool>> { (event, tool) ->
            tool == SessionConfig.Tool.ARROW &&
                event.action == MotionEvent.ACTION_UP &&
                event.eventTime - event.downTime < ViewConfiguration.getTapTimeout()
        }

        /**
         * Once the filter has checked the tool, only the event is kept.
         */
        private val arrowTapEventMapper = Function<Pair<MotionEvent, SessionConfig.Tool>, MotionEvent> { it.first }

        /**
         * Passes every touch event while ARROW is selected, so the releases that arrowTapEvents
         * reports also appear here.
         */
        private val arrowMotionEventFilter = Predicate<Pair<MotionEvent, SessionConfig.Tool>> { (_, tool) ->
            tool == SessionConfig.Tool.ARROW
        }

        private val arrowMotionEventMapper = Function<Pair<MotionEvent, SessionConfig.Tool>, MotionEvent> { it.first }

        /**
         * Runs once for each controller that remoteLanvarioController emits while the subscription
         * lives.
         */
        private fun publishTracksNext(videoCapturer: VideoCapturer?): (RemoteLanvarioController) -> Unit = {
            it.publishTracks(videoCapturer)
        }

        /**
         * Room strings are matched on their id; roomStringMapper then keeps only their content.
         */
        private fun roomStringFilter(roomStringId: String) =
            Predicate<TypedWallItem<WallItem, RoomString>> { it.data.id == roomStringId }

        private val roomStringMapper = Function<TypedWallItem<WallItem, RoomString>, String> { it.data.content }

        /**
         * No match, or several, fails with IllegalStateException.
         */
        private fun roomStringFallback(roomStringId: String) =
            Function<Throwable, SingleSource<String>> { error ->
                Single.error(IllegalStateException("No room string found for id $roomStringId", error))
            }

        /**
         * Requires a non-empty list: the first tutorial starts.
         */
        private fun addTutorialsComponentUpdate(tutorials: List<Tutorial>): (RoomComponents) -> RoomComponents = {
            it.copy(tutorial = true, startingTutorialId = tutorials[0].id)
        }

        /**
         * These updates copy the components and change one flag each; they are applied through
         * sessionController.updateActiveComponents.
         */
        private val remoteLanvarioComponentsUpdate: (RoomComponents) -> RoomComponents = {
            it.copy(remoteLanvario = true)
        }

        private val endRemoteLanvarioComponentsUpdate: (RoomComponents) -> RoomComponents = {
            it.copy(remoteLanvario = false)
        }

        private val tutorialExitedComponentUpdate: (RoomComponents) -> RoomComponents = {
            it.copy(tutorial = false)
        }

        /**
         * Ends the telecom call with the cause and removes the heartbeat; the room is left through
         * the API only while a remote lanvario is active.
         */
        private fun roomExitCompletable(controller: RoomController, disconnectCause: LanvarioDisconnectCause) =
            Function<User, CompletableSource> { currentUser ->
                controller.telecomController.setDisconnected(disconnectCause)
                // The heartbeat is removed before any API call, so it is gone even when leaving
                // the room fails.
                controller.wall.remove(generateWallItemId(WALLITEM_HEARTBEAT_ID_PREFIX, currentUser.sid))
                // Only an explicit false skips the API. If no active components are known (null),
                // the else branch runs and the room is left through the API.
                if (controller.sessionController.activeComponentsValue?.remoteLanvario == false) {
                    Completable.complete()
                } else {
                    // The response is used only for logging; ignoreElement turns the result into a
                    // plain completion once RetryHttpRequest has done its work.
                    controller.lanvarioApi.leaveRoom(controller.roomId, currentUser.sid)
                        .doOnSuccess { Log.d(TAG, "Successfully left room with id: ${it.roomParticipant?.roomSid}") }
                        .doOnError {
                            LanvarioLog.logError(TAG, "Error leaving the room with id: ${controller.roomId}", it)
                            // Only HTTP failures carry a response body, so only they get the extra
                            // response logging.
                            if (it is HttpException) {
                                logHttpErrorResponse(it, TAG)
                            }
                        }
                        .compose(RetryHttpRequest())
                        .ignoreElement()
                }
            }

        /**
         * Any failure while leaving becomes a lanvario:error exit, combined with the cause that
         * triggered the exit when there was one.
         */
        private fun roomExitErrorHandler(throwable: Throwable?) = Function<Throwable, RoomExit> {
            // An exit started by onException(e) that then fails to leave with f yields
            // CompositeException(e, f). A getHelp exit that fails with f yields f alone.
            RoomExit("lanvario:error", if (throwable != null) CompositeException(throwable, it) else it)
        }
    }

    /**
     * Both are resolved from Koin once, when the controller is built.
     */
    private val uploadManager: UploadManager = getKoin().get()
    internal val telecomController: TelecomController = getKoin().get()

    /**
     * Cleared by exitRoom and disposed by dispose; it also holds the subscription of the exit
     * chain itself.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Holds only publishTracks subscriptions, so unpublishTracks can stop them without touching
     * room-wide work.
     */
    private val lanvarioLifecycleDisposable = CompositeDisposable()

    /**
     * A BehaviorSubject, so an observer that subscribes late still gets the most recent AR
     * availability failure.
     */
    private val _arUnavailableException = BehaviorSubject.create<UnavailableException>()
    val arUnavailableException: Observable<UnavailableException>
        get() = _arUnavailableException

    /**
     * Starts false and is set to true by exitRoom. remoteCallStatusSwitchMapper combines it with
     * the local user to turn the status into Disconnecting.
     */
    internal val exitInProgress: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    /**
     * A SingleSubject takes only its first value, so later exits cannot change the reported exit.
     */
    private val _roomExitCode = SingleSubject.create<RoomExit>()
    val roomExitCode: Single<RoomExit>
        get() = _roomExitCode

    /**
     * States other than LoggedIn are skipped, not treated as errors, so consumers wait until a
     * user is logged in.
     */
    val localParticipant = sessionController.currentUser
        .filter { it is CurrentUser.LoggedIn }
        .cast(CurrentUser.LoggedIn::class.java)
        .map { it.user }

    /**
     * Each config pushed here starts its own inner status stream in remoteCallStatus, because they
     * are combined with flatMap.
     */
    private val _localParticipantSessionConfig: BehaviorSubject<SessionConfig> = BehaviorSubject.create<SessionConfig>()
    val localParticipantSessionConfig: Observable<SessionConfig>
        get() = _localParticipantSessionConfig

    /**
     * A PublishSubject, so a request made while nobody is subscribed is not delivered later.
     */
    private val _lanvarioShotRequest: PublishSubject<Unit> = PublishSubject.create()
    val lanvarioShotRequest: Observable<Unit>
        get() = _lanvarioShotRequest

    /**
     * A cold Single: each subscription below takes the first logged-in user and the first device
     * afresh, and fails through onException if either source fails.
     */
    val currentUserAndDevice = localParticipant.firstOrError().zipWith(sessionController.device.firstOrError())
    init {
        // The user's wall item is posted once per controller, as soon as both the user and the
        // device are known.
        currentUserAndDevice.subscribeBy(
            onError = { onException(it) },
            onSuccess = { (currentUser, device) ->
                wall.add(
                    createUserWallItem(
                        currentUser.name,
                        currentUser.avatarUrl,
                        currentUser.sid,
                        device.sid
                    )
                )
            }
        ).addTo(compositeDisposable)

        LanvarioLog.logInfo(TAG, "Initializing heartbeat")
        // The starting count is read once from the wall items present at that moment. Each tick
        // after that is written with addOrUpdate, and any error ends the room through onException.
        currentUserAndDevice.flatMapObservable { (currentUser, device) ->
            findStartingHeartbeatCount(currentUser.sid, device.sid)
                .flatMapObservable(heartbeatItemMapper(currentUser, device))
        }.subscribeBy(
            onError = { onException(it) },
            onNext = { wall.addOrUpdate(it) }
        ).addTo(compositeDisposable)
    }

    /**
     * Only fires lanvarioShotRequest; whoever observes it takes the shot.
     */
    fun createLanvarioShotRequest() {
        Log.d(TAG, "Create Lanvario Shot Request")
        _lanvarioShotRequest.onNext(Unit)
    }

    /**
     * Set by getOrCreateRemoteLanvarioController and set back to null by endRemoteLanvario. The
     * safe calls on it make the send methods do nothing while no remote session exists.
     */
    private var _remoteLanvarioController: RemoteLanvarioController? = null

    /**
     * Emits true once on each change from inactive to active. A sequence of flags false, true,
     * true, false, true gives two emissions.
     */
    val remoteLanvarioActive: Observable<Boolean> = sessionController.activeComponents
        .map(remoteLanvarioActiveMapper)
        .distinctUntilChanged()
        .filter(remoteLanvarioActiveFilter)

    /**
     * Each activation is mapped to whichever controller the field holds at that moment.
     */
    val remoteLanvarioController: Observable<RemoteLanvarioController> = remoteLanvarioActive
        .map { _remoteLanvarioController!! }

    /**
     * A first status is emitted before any session config arrives: IncomingCall while an incoming
     * call rings in this room, else NotConnected. distinctUntilChanged drops repeated statuses.
     */
    val remoteCallStatus =
        sessionController.roomSetupState.take(1).map(incomingCallStatusMapper)
            .concatWith(localParticipantSessionConfig.flatMap(remoteCallStatusFlatMapper(this)))
            .switchMap(remoteCallStatusSwitchMapper(this))
            .distinctUntilChanged()

    /**
     * Pairs after the first come from wall items, with the local user's sid passed in so its own
     * items can be told apart.
     */
    val remoteUserAndDeviceIds: Observable<Pair<String, String>> =
        Observable.just(Pair(NO_REMOTE_USER, NO_REMOTE_DEVICE))
            .concatWith(
                currentUserAndDevice.flatMapObservable { (user, _) ->
                    wall.currentAndFutureItems.filterRemoteUserAndDeviceIds(user.sid)
                }
            )

    /**
     * LASER is the default, so sendDrawingInformation always has a tool to route on.
     */
    private val _currentTool: BehaviorSubject<SessionConfig.Tool> =
        BehaviorSubject.createDefault(SessionConfig.Tool.LASER)
    val currentTool: Observable<SessionConfig.Tool>
        get() = _currentTool

    fun setCurrentTool(tool: SessionConfig.Tool) {
        _currentTool.onNext(tool)
    }

    /**
     * BehaviorSubjects replay the latest update to new observers of the local laser and draw
     * streams.
     */
    private val _localDrawUpdates: BehaviorSubject<DrawUpdate> = BehaviorSubject.create()
    val localDrawUpdates: Observable<DrawUpdate>
        get() = _localDrawUpdates

    private val _localLaserUpdates: BehaviorSubject<LaserUpdate> = BehaviorSubject.create()
    val localLaserUpdates: Observable<LaserUpdate>
        get() = _localLaserUpdates

    /**
     * share() lets every subscriber use one wall subscription and one handled-request check; a
     * subscriber that joins later sees only requests emitted after it joined.
     */
    val streemshotRequest = currentUserAndDevice.flatMapObservable { (currentUser, device) ->
        wall.currentAndFutureEvents.filterAddedOrExistingItems()
            .filterStreemshotRequests()
            .requestedOf(currentUser.sid, device.sid)
            .thatHaveNotBeenHandled(queuedFileDao)
            .doOnNext {
                LanvarioLog.logInfo(TAG, "Streemshot requested by ${it.item.ownerUserId}")
            }
    }.share()

    /**
     * The upload runs on the io scheduler. Because its subscription sits in compositeDisposable,
     * an exit that starts while it is still running disposes it.
     */
    fun uploadStreemshot(
        streemshotRequest: TypedWallItem<WallItem, WallItem.StreemshotRequest>,
        imageData: ByteArray,
        streemshot: WallItem.Streemshot
    ) {
        Log.d(TAG, "Starting streemshot request fulfillment")
        val startTimeMs = System.currentTimeMillis()

        currentUserAndDevice.flatMap { (currentUser, currentDevice) ->
            uploadManager.queueStreemshot(
                streemshotRequest,
                currentUser.sid,
                currentDevice.sid,
                roomId,
                imageData,
                streemshot
            )
        }.subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = uploadStreemshotErrorHandler,
                onSuccess = uploadStreemshotSuccessHandler(startTimeMs)
            )
            .addTo(compositeDisposable)
    }

    /**
     * Same flow as uploadStreemshot, for revisions; arElements may be null.
     */
    fun uploadStreemshotRevision(
        streemshotId: String,
        inResponseToWallItemId: String,
        arElements: List<WallItem.ARElement>? = null,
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
        }.subscribeOn(Schedulers.io()).subscribeBy(
            onError = uploadStreemshotRevisionErrorHandler,
            onSuccess = uploadStreemshotRevisionSuccessHandler
        ).addTo(compositeDisposable)
    }

    /**
     * Not shared, so each subscriber runs its own wall filter. Requests that already have a
     * fulfilled reply on the wall are dropped by filterGpsNotFulfilled.
     */
    val gpsRequest: Observable<TypedWallItem<WallItem, WallItem.ArtifactRequest>> =
        currentUserAndDevice.flatMapObservable { (currentUser, device) ->
            wall.currentAndFutureEvents.filterAddedOrExistingItems()
                .filterGpsRequests()
                .requestedFor(currentUser.sid, device.sid)
                .filterGpsNotFulfilled(wall)
        }

    /**
     * The reply is always added as a new wall item, whether or not a location was available.
     */
    fun sendGps(
        forWallItemId: String,
        location: Location?,
        formattedAddress: String?,
        status: WallItem.Artifact.Status
    ) {
        currentUserAndDevice.map(
            sendGpsMapper(
                location,
                forWallItemId,
                formattedAddress,
                status
            )
        ).subscribeBy(
            onError = {
                onException(it)
                LanvarioLog.logError(
                    TAG,
                    "Error adding/updating unfulfilled gps request, ${it.localizedMessage}"
                )
            },
            onSuccess = { wall.add(it) }
        ).addTo(compositeDisposable)
    }

    /**
     * Raw touch events feed both arrow streams below, which pair each event with the tool selected
     * at that moment.
     */
    private val _toolTouchEvents = BehaviorSubject.create<MotionEvent>()
    private val toolTouchEvents: Observable<MotionEvent>
        get() = _toolTouchEvents

    fun onToolTouchEvent(touchEvent: MotionEvent) {
        _toolTouchEvents.onNext(touchEvent)
    }

    /**
     * Only short releases made with ARROW selected get through; see arrowTapEventFilter.
     */
    val arrowTapEvents = toolTouchEvents.withLatestFrom(currentTool)
        .filter(arrowTapEventFilter)
        .map(arrowTapEventMapper)

    val arrowMotionEvents = toolTouchEvents.withLatestFrom(currentTool)
        .filter(arrowMotionEventFilter)
        .map(arrowMotionEventMapper)

    /**
     * Routes on the current tool value: LASER and QUICKDRAW send updates, and any other tool,
     * ARROW included, only logs. Omitted coordinates default to 0.
     */
    fun sendDrawingInformation(
        xPercent: Float = 0F,
        yPercent: Float = 0F,
        drawing: Boolean
    ) = _currentTool.value?.let {
        when (it) {
            SessionConfig.Tool.LASER -> sendLocalLaserUpdate(xPercent, yPercent, drawing)
            SessionConfig.Tool.QUICKDRAW -> sendLocalDrawUpdate(xPercent, yPercent, drawing)
            else -> Log.d(TAG, "SendDrawInformation only handles Laser and Quick Draw.")
        }
    }

    /**
     * drawing true gives MOVE and false gives HIDE. A lifted finger reported as (0.4, 0.7, false)
     * becomes LaserUpdate(0.4, 0.7, HIDE).
     */
    private fun sendLocalLaserUpdate(
        xPercent: Float,
        yPercent: Float,
        drawing: Boolean
    ): Unit? {
        val laserUpdate = LaserUpdate(
            xPercent,
            yPercent,
            if (drawing) ToolEventType.MOVE else ToolEventType.HIDE
        )
        // The local stream is fed before the remote call, so local rendering works even with no
        // remote controller; the return value is null in that case.
        _localLaserUpdates.onNext(laserUpdate)
        return _remoteLanvarioController?.sendLocalLaserUpdate(laserUpdate)
    }

    private fun sendLocalDrawUpdate(
        xPercent: Float = 0F,
        yPercent: Float = 0F,
        drawing: Boolean
    ): Unit? {
        // Same MOVE and HIDE mapping as the laser update, but emitted on the draw stream.
        val drawUpdate = DrawUpdate(
            xPercent,
            yPercent,
            if (drawing) ToolEventType.MOVE else ToolEventType.HIDE
        )
        _localDrawUpdates.onNext(drawUpdate)
        return _remoteLanvarioController?.sendLocalDrawUpdate(drawUpdate)
    }

    /**
     * Statuses are ranked CALLING, then CONNECTING, then CONNECTED, and the first user with the
     * winning status is reported. [CONNECTED A, CALLING B] gives Calling(B), and an empty list
     * gives NotConnected.
     */
    internal fun getRemoteCallStatusFromRemoteUsers(
        remoteUsers: List<RemoteUser>
    ) = when {
        remoteUsers.any { it.remoteUserStatus == RemoteUserStatus.CALLING } ->
            RemoteCallStatus.Calling(
                remoteUsers.first { it.remoteUserStatus == RemoteUserStatus.CALLING }.user
            )
        remoteUsers.any { it.remoteUserStatus == RemoteUserStatus.CONNECTING } ->
            RemoteCallStatus.Connecting(
                remoteUsers.first { it.remoteUserStatus == RemoteUserStatus.CONNECTING }.user
            )
        remoteUsers.any { it.remoteUserStatus == RemoteUserStatus.CONNECTED } ->
            RemoteCallStatus.Connected(
                remoteUsers.first { it.remoteUserStatus == RemoteUserStatus.CONNECTED }.user
            )
        else -> RemoteCallStatus.NotConnected
    }

    /**
     * Gets consecutive pairs from remoteCallStatusFlatMapper. There NotConnected is prepended and
     * buffer(2, 1) slides a window of two, so the first real status is paired with NotConnected.
     * In a remote session, Connected(A) followed by NotConnected becomes Disconnecting(A); outside
     * one, NotConnected passes through unchanged.
     */
    internal fun watchForRemoteDisconnectingStatus(
        sessionConfig: SessionConfig,
        previous: RemoteCallStatus,
        current: RemoteCallStatus
    ) = if (sessionConfig.isRemoteSession() && current is RemoteCallStatus.NotConnected) {
        when (previous) {
            is RemoteCallStatus.Calling -> RemoteCallStatus.Disconnecting(
                previous.remoteUser
            )
            is RemoteCallStatus.Connecting -> RemoteCallStatus.Disconnecting(
                previous.remoteUser
            )
            is RemoteCallStatus.Connected -> RemoteCallStatus.Disconnecting(
                previous.remoteUser
            )
            else -> current
        }
    } else {
        current
    }

    /**
     * While exiting, every status maps to Disconnecting. The local user is named only when no
     * remote user is known (NotConnected).
     */
    internal fun watchForLocalDisconnectingStatus(
        remoteStatus: RemoteCallStatus,
        localUser: User,
        exiting: Boolean
    ) = if (exiting) {
        when (remoteStatus) {
            is RemoteCallStatus.NotConnected ->
                RemoteCallStatus.Disconnecting(localUser)
            is RemoteCallStatus.Calling ->
                RemoteCallStatus.Disconnecting(remoteStatus.remoteUser)
            is RemoteCallStatus.Connecting ->
                RemoteCallStatus.Disconnecting(remoteStatus.remoteUser)
            is RemoteCallStatus.Connected ->
                RemoteCallStatus.Disconnecting(remoteStatus.remoteUser)
            is RemoteCallStatus.Disconnecting ->
                RemoteCallStatus.Disconnecting(remoteStatus.remoteUser)
            is RemoteCallStatus.IncomingCall ->
                RemoteCallStatus.Disconnecting(remoteStatus.remoteUser)
        }
    } else {
        remoteStatus
    }

    /**
     * Each later activation of the remote lanvario republishes with the same capturer, until
     * unpublishTracks clears the subscription.
     */
    fun publishTracks(videoCapturer: VideoCapturer?) {
        remoteLanvarioController.subscribeBy(
            onError = { onException(it) },
            onNext = publishTracksNext(videoCapturer)
        ).addTo(lanvarioLifecycleDisposable)
    }

    /**
     * The subscription is cleared first, so an activation that happens afterwards does not publish
     * the tracks again.
     */
    fun unpublishTracks() {
        lanvarioLifecycleDisposable.clear()
        _remoteLanvarioController?.unpublishTracks()
    }

    /**
     * Like the two methods below, this does nothing while no remote controller exists.
     */
    fun sendCameraFrameInfo(cameraFrame: CameraFrame) {
        _remoteLanvarioController?.sendCameraFrameInfo(cameraFrame)
    }

    fun sendTrackableList(trackableList: List<Trackable>) {
        _remoteLanvarioController?.sendTrackableMessage(trackableList)
    }

    fun sendAnchorList(anchorList: List<Anchor>) {
        _remoteLanvarioController?.sendAnchorMessage(anchorList)
    }

    /**
     * An empty id returns an empty string without reading the wall. Otherwise exactly one matching
     * room string must be among the current wall items.
     */
    fun getRoomStringContent(roomStringId: RoomStringId): Single<String> =
        if (roomStringId.value.isEmpty()) {
            Single.just("")
        } else {
            wall.currentItems
                .filterRoomStrings()
                .filter(roomStringFilter(roomStringId.value))
                .map(roomStringMapper)
                .singleOrError()
                .onErrorResumeNext(roomStringFallback(roomStringId.value))
        }

    /**
     * The remote side is told when a controller exists; the session's camera view is updated in
     * every case.
     */
    fun updateCameraStatus(cameraOn: Boolean) {
        _remoteLanvarioController?.updateCameraStatus(cameraOn)
        sessionController.updateShowCameraView(cameraOn)
    }

    /**
     * Returns null when no remote controller exists.
     */
    fun updateMicrophoneStatus(micOn: Boolean, remoteCallStatus: RemoteCallStatus) =
        _remoteLanvarioController?.updateMicrophoneStatus(
            micOn,
            remoteCallStatus,
        )

    /**
     * The tutorial wall items are added before the components name the starting tutorial.
     */
    fun addAndStartTutorials(tutorials: List<Tutorial>) {
        tutorials
            .map(::createTutorialWallItem)
            .forEach(wall::addOrUpdate)
        sessionController.updateActiveComponents(addTutorialsComponentUpdate(tutorials))
    }

    fun setLocalParticipantSessionConfig(sessionConfig: SessionConfig) {
        _localParticipantSessionConfig.onNext(sessionConfig)
    }

    /**
     * The first invite creates the remote controller and, with it, marks the remote lanvario as
     * active.
     */
    fun inviteParticipant(participantRequest: ParticipantRequestInternal): Single<InviteRemoteUserResult> {
        return getOrCreateRemoteLanvarioController().inviteRemoteUser(participantRequest)
    }

    /**
     * Created lazily on first invite or first use and reused until endRemoteLanvario clears it.
     */
    fun getOrCreateRemoteLanvarioController(): RemoteLanvarioController =
        _remoteLanvarioController ?: getKoin()
            .getOrCreateScope(Scope.REMOTE_LANVARIO.name, Scope.REMOTE_LANVARIO)
            .get<RemoteLanvarioController>()
            .also {
                // The field is set before active components are updated. remoteLanvarioController
                // reads it with !! when remoteLanvarioActive emits, so it must already be non-null
                // at that point.
                _remoteLanvarioController = it
                sessionController.updateActiveComponents(remoteLanvarioComponentsUpdate)
            }

    fun exitRoom(
        exitCode: String = "lanvario:room:exit",
        disconnectCause: LanvarioDisconnectCause,
        throwable: Throwable? = null
    ) {
        LanvarioLog.logInfo(TAG, "Initiated ending of call")
        LanvarioLog.logInfo(TAG, "Exiting room $roomId")

        // Raised first, so remoteCallStatus already shows Disconnecting while the leave steps run.
        exitInProgress.onNext(true)

        // Stop the room's running subscriptions before exiting
        compositeDisposable.clear()

        // The invitation cleanup Completable is taken from the controller when the chain is built.
        // Every error becomes a RoomExit through roomExitErrorHandler, so only onSuccess is
        // needed. On success the remote lanvario is ended if still present, the wall is
        // disconnected, and only then is the exit code published.
        localParticipant.firstOrError()
            .observeOn(Schedulers.io())
            .flatMapCompletable(roomExitCompletable(this, disconnectCause))
            .andThen(
                _remoteLanvarioController?.cleanupPendingRoomInvitations()
                    ?: Completable.complete()
            )
            .andThen(Single.just(RoomExit(exitCode, throwable)))
            .onErrorReturn(roomExitErrorHandler(throwable))
            .subscribeBy(
                onSuccess = {
                    if (_remoteLanvarioController != null) endRemoteLanvario()
                    wall.disconnect()
                    _roomExitCode.onSuccess(it)
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Components are updated before the field is nulled. The Koin scope is then closed, so the
     * next getOrCreateRemoteLanvarioController builds a fresh controller.
     */
    private fun endRemoteLanvario() {
        sessionController.updateActiveComponents(endRemoteLanvarioComponentsUpdate)
        // The field is nulled and the scope closed so the next getOrCreateRemoteLanvarioController
        // builds a new controller.
        _remoteLanvarioController = null
        getKoin().getScope(Scope.REMOTE_LANVARIO.name).close()
    }

    /**
     * An AR availability failure is reported to observers and keeps the room open. Any other error
     * ends the room with "lanvario:error".
     */
    fun onException(e: Throwable) {
        if (e is UnavailableException) {
            _arUnavailableException.onNext(e)
        } else {
            LanvarioLog.logError(TAG, "Lanvario encountered an error", e)
            exitRoom("lanvario:error", LanvarioDisconnectCause.Error, e)
        }
    }

    /**
     * Leaves with the help exit code as a local hang-up.
     */
    fun getHelp() {
        exitRoom("lanvario:room:help", LanvarioDisconnectCause.EndedByLocal)
    }

    /**
     * The room is exited only when startingTutorialId is present and blank. With a non-blank id,
     * or with no components known, it stays open after the remote part ends.
     */
    fun onRemoteParticipantsGone() {
        LanvarioLog.logInfo(TAG, "Remote participants are gone, unpublishing tracks and ending remote Lanvario")
        unpublishTracks()
        endRemoteLanvario()
        if (sessionController.activeComponentsValue?.startingTutorialId?.isBlank() == true) {
            exitRoom(disconnectCause = LanvarioDisconnectCause.EndedByRemote)
        }
    }

    /**
     * The tutorial flag is cleared before the exit, and the tutorial's own exit code is reported.
     */
    fun onTutorialExited(exitCode: String) {
        Log.i(TAG, "Tutorial exited with code: $exitCode")
        sessionController.updateActiveComponents(tutorialExitedComponentUpdate)
        exitRoom(exitCode, LanvarioDisconnectCause.EndedByLocal)
    }

    /**
     * With no heartbeat on the wall, first(0) starts the count at 0. With several, only the first
     * match is used.
     */
    private fun findStartingHeartbeatCount(currentUserSid: String, deviceSid: String): Single<Int> {
        return wall.currentItems
            .filterHeartbeat(currentUserSid, deviceSid)
            .map(startingHeartbeatCountMapper)
            .first(0)
    }

    /**
     * Disposes the room-wide group; after this, anything added to compositeDisposable is disposed
     * at once.
     */
    fun dispose() {
        Log.d(TAG, "Exiting")
        compositeDisposable.dispose()
    }
}
