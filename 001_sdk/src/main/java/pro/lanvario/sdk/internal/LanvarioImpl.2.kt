/*
 * Implements the public SDK calls on a Koin container and RxJava chains. Construction reuses or
 * creates the Koin app and declares the base URL and app id. It then starts cached feature checks,
 * links incoming-call telecom events to accept and reject, and tries to restore an earlier login.
 * The public overloads wrap the host Activity or Fragment in ActivityOrFragmentParam and
 * substitute the global error listener for a missing callback. Room starts funnel into
 * requestStartLanvario, which checks permissions, launches LanvarioRoomActivity, waits for a
 * logged-in user, joins or creates a room and completes on its exit code; reset() tears the whole
 * instance down.
 */
package pro.lanvario.sdk.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.util.Consumer
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import pbandk.decodeFromByteArray
import pro.lanvario.commons.model.proto.AcceptRoomInvitationRequest
import pro.lanvario.commons.model.proto.DeliveryType
import pro.lanvario.commons.model.proto.RejectRoomInvitationRequest
import pro.lanvario.model.proto.Tutorial
import pro.lanvario.sdk.Lanvario
import pro.lanvario.sdk.LanvarioRoomActivity
import pro.lanvario.sdk.internal.api.SCRIBE_BASE_URL_QUALIFIER
import pro.lanvario.sdk.internal.api.apiModule
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.di.remoteLanvarioModule
import pro.lanvario.sdk.internal.di.roomModule
import pro.lanvario.sdk.internal.di.sdkModule
import pro.lanvario.sdk.internal.di.tutorialModule
import pro.lanvario.sdk.internal.di.uploadModule
import pro.lanvario.sdk.internal.extensions.allTrue
import pro.lanvario.sdk.internal.extensions.flatMapSingle
import pro.lanvario.sdk.internal.extensions.toLoginResult
import pro.lanvario.sdk.internal.logging.CentralizedLogger
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.model.CurrentUser
import pro.lanvario.sdk.internal.model.RoomSetupState
import pro.lanvario.sdk.internal.telecom.ConnectionEvent
import pro.lanvario.sdk.internal.telecom.IncomingCallInfo
import pro.lanvario.sdk.internal.telecom.IncomingCallMonitor
import pro.lanvario.sdk.internal.telecom.TelecomController
import pro.lanvario.sdk.internal.ui.PendingInvitationDialogFragment
import pro.lanvario.sdk.internal.upload.UploadManager
import pro.lanvario.sdk.internal.util.CompanySettings
import pro.lanvario.sdk.internal.util.IntentCreator
import pro.lanvario.sdk.internal.util.PermissionUtil
import pro.lanvario.sdk.internal.util.PhoneNumberUtil
import java.util.EnumMap
import java.util.concurrent.TimeUnit
import org.koin.android.ext.koin.androidContext
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication

/**
 * Implements Lanvario on top of a Koin container. Every subscription is added to
 * compositeDisposable, so reset() cancels all pending work.
 */
internal class LanvarioImpl(configuration: Lanvario.Configuration) : Lanvario(), LanvarioKoinComponent {

    /**
     * Exposed internally; it is the Context for permission checks and for starting the room screen
     * when there is no host Activity or Fragment.
     */
    internal val application = configuration.application
    private val appId = configuration.appId.toString()
    /**
     * A null environment falls back to SANDBOX, whose domain is appended to SERVICE_URL_PREFIX in
     * init to build the service URL.
     */
    private val environment: Environment = configuration.environment ?: Environment.SANDBOX
    /**
     * Null is allowed; only the User.WithUserId login path needs it, and there requireNotNull
     * fails when it is missing.
     */
    private val appSecret = configuration.appSecret?.toString()
    /**
     * Fallback sink for errors when a caller supplies no callback, and the sink for telecom and
     * restart-login failures that have no caller at all.
     */
    private val errorListener: (Throwable) -> Unit = GlobalErrorListenerForwarder(configuration)::invoke

    /**
     * Disposed only in reset(); once disposed, RxJava's CompositeDisposable disposes anything
     * later added to it straight away, so the instance cannot start new work after reset.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Each value is a cached Single, so a check runs at most once per instance. Only AR and
     * TUTORIAL are put here, in init; checkSupport treats any other feature as false.
     */
    private val featureSupport: MutableMap<Feature, Single<Boolean>>
    /**
     * Both are resolved lazily through inject(), so they are first looked up after init has set up
     * and filled the Koin app.
     */
    private val featureChecks: FeatureChecks by inject()
    internal val sessionController: SessionController by inject()
    /**
     * Created lazily on first use; the call sites cast each value to its concrete type before
     * using it.
     */
    private val intentCreator by lazy(IntentCreatorInjector(this, null, null))
    private val phoneNumberUtil by lazy(PhoneNumberUtilInjector(this, null, null))
    private val telecomController by lazy(TelecomControllerInjector(this, null, null))
    private val incomingCallMonitor by lazy(IncomingCallMonitorInjector(this, null, null))

    init {
        Log.i(TAG, "Initializing Lanvario SDK")
        // Must exist before the feature checks below store their Singles in it.
        featureSupport = EnumMap(Feature::class.java)
        // An already registered Koin app is reused, so a second LanvarioImpl shares the container,
        // modules and loaded features of the first.
        val koinApp = getKoinAppOrNull() ?: koinApplication(KoinModuleSetup).also {
            it.androidContext(application)
            setKoinApp(it)
        }
        val serviceUrl = SERVICE_URL_PREFIX + environment.domain
        // override = true lets a new instance replace the base URL and app id left by an earlier
        // one, for example after a change of environment or appId.
        koinApp.koin.declare(serviceUrl, named("baseUrl"), override = true)
        koinApp.koin.declare(appId, named("appId"), override = true)
        // The log service is reached on the same host as the API.
        koinApp.koin.declare(serviceUrl, named(SCRIBE_BASE_URL_QUALIFIER), override = true)
        // Resolved only after the named values above are declared, so anything its construction
        // reads from them is already present.
        LanvarioLog.logger = get<CentralizedLogger>()

        // cache() makes the ARCore check run once and replay its result. The TUTORIAL check below
        // reuses this same Single, so both features share one ARCore check.
        featureSupport[Feature.AR] = featureChecks.checkArCore().map(ArAvailabilityMapper).cache()
        // Tutorial support requires both ARCore and Sceneform support
        featureSupport[Feature.TUTORIAL] = Singles.zip(
            featureSupport.getValue(Feature.AR),
            featureChecks.checkSceneform()
        ) { arCoreSupported, sceneformSupported -> arCoreSupported && sceneformSupported }
            .doOnSubscribe(TutorialCheckLogger)
            .doOnSuccess(TutorialSupportLogger)
            .cache()

        // Load modules for supported features
        checkSupport(Feature.TUTORIAL).subscribeBy(
            onError = { Log.e(TAG, "Failed to check for tutorial support", it) },
            onSuccess = { supported ->
                if (supported) getKoin().loadModules(listOf(tutorialModule))
            }
        ).addTo(compositeDisposable)

        // Logs every device context the controller emits, for as long as the instance lives.
        sessionController.device.subscribeBy(onNext = DeviceContextLogger).addTo(compositeDisposable)

        // Incoming calls: invitations on the user wall ring through telecom; an answer accepts the
        // invitation and joins its room, a rejection rejects it.
        (incomingCallMonitor as IncomingCallMonitor).start(errorListener)
        // The answer and rejection handlers both filter this one event stream by event subtype.
        val connectionEvents = (telecomController as TelecomController).connectionEvents
        // acceptIncomingCall turns its own failures into completion, so one failed accept is
        // reported but does not end this subscription for later calls.
        connectionEvents.ofType(ConnectionEvent.IncomingCallAnswered::class.java)
            .map(IncomingCallAnsweredMapper)
            .flatMapCompletable(::acceptIncomingCall)
            .subscribeBy(onError = errorListener)
            .addTo(compositeDisposable)
        // rejectIncomingCall hands failures to RejectErrorFallback, so only a failure of that
        // fallback itself reaches errorListener here.
        connectionEvents.ofType(ConnectionEvent.IncomingCallRejected::class.java)
            .map(IncomingCallRejectedMapper)
            .flatMapSingle(::rejectIncomingCall)
            .subscribeBy(onError = errorListener)
            .addTo(compositeDisposable)

        // Tries to restore the previous session on start. A failure is only reported to
        // errorListener; later logins go through the login methods.
        sessionController.authenticateAndLoginAfterRestart().subscribeBy(
            onError = errorListener,
            onSuccess = { user ->
                Log.d(TAG, "Identified User after restart! UserId: ${user.sid}")
                // Just force injection here, we don't need to do anything with this
                get<UploadManager>()
            }
        ).addTo(compositeDisposable)
    }

    /**
     * Waits for the first logged-in user, or fails if currentUser completes without one, then
     * accepts the invitation on the server. The room is requested only after that accept succeeds,
     * with no host, and opens its own screen only when answeredFrom is set. Errors from any stage,
     * including the room session itself, go to errorListener and then complete.
     */
    private fun acceptIncomingCall(incomingCallInfo: IncomingCallInfo): Completable =
        sessionController.currentUser
            .filter(CurrentUserLoggedInPredicate)
            .cast(CurrentUser.LoggedIn::class.java)
            .firstOrError()
            .flatMap { currentUser ->
                sessionController.lanvarioApi.acceptRoomInvitation(
                    incomingCallInfo.roomSid,
                    incomingCallInfo.roomInvitationSid,
                    AcceptRoomInvitationRequest(acceptedByUserSid = currentUser.user.sid)
                ).map(LoggedInPassthrough(currentUser))
            }
            .flatMapCompletable {
                // Answered in the room screen of the incoming call (no answeredFrom), the call
                // connects in that screen.
                requestStartLanvario(null, pro.lanvario.sdk.internal.SessionConfig.LOCAL_CUSTOMER, roomSid = incomingCallInfo.roomSid,
                    openRoomActivity = incomingCallInfo.answeredFrom != null)
            }
            .doOnError(errorListener)
            .onErrorComplete()

    /**
     * Follows the same logged-in wait as acceptIncomingCall but produces the reject response as a
     * Single. RejectErrorLogger logs a failure before RejectErrorFallback replaces it.
     */
    private fun rejectIncomingCall(incomingCallInfo: IncomingCallInfo) =
        sessionController.currentUser
            .filter(CurrentUserLoggedInPredicate)
            .cast(CurrentUser.LoggedIn::class.java)
            .firstOrError()
            .flatMap { currentUser ->
                sessionController.lanvarioApi.rejectRoomInvitation(
                    incomingCallInfo.roomSid,
                    incomingCallInfo.roomInvitationSid,
                    RejectRoomInvitationRequest(incomingCallInfo.roomSid, incomingCallInfo.roomInvitationSid, currentUser.user.sid)
                )
            }
            .doOnError(RejectErrorLogger)
            .onErrorResumeNext(RejectErrorFallback)

    /**
     * flatMapSingle with delayErrors = true lets every feature's check finish before an error is
     * signalled. A feature with no entry in featureSupport contributes false, so an unknown
     * feature never fails the check.
     */
    private fun checkSupport(features: List<Feature>): Single<Boolean> =
        Observable.fromIterable(features)
            .flatMapSingle(true) { feature -> featureSupport[feature] ?: Single.just(false) }
            .toList()
            .map { it.allTrue() }

    /**
     * Wraps one feature in a list so single-feature and vararg checks share the same combining
     * logic.
     */
    private fun checkSupport(feature: Feature): Single<Boolean> = checkSupport(listOf(feature))

    /**
     * The callback runs on the main thread, with an Error result when a check fails.
     */
    override fun checkSupport(resultCallback: Consumer<FeatureSupportResult>, vararg feature: Feature) {
        // The vararg becomes a list. FeatureSupportNotifier receives the combined Boolean on
        // success.
        checkSupport(feature.asList())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { resultCallback.accept(FeatureSupportResult.Error(it)) },
                onSuccess = FeatureSupportNotifier(resultCallback)
            )
            .addTo(compositeDisposable)
    }

    /**
     * Redeems the invitation code: the current invitation must not be consumed, then the user is
     * logged in and the invitation's details are read. The result reaches resultCallback on the
     * main thread.
     */
    override fun login(invitationCode: String, isExpert: Boolean, resultCallback: (result: LoginInvitationResult) -> Unit) {
        // Each stage runs only after the previous one emits: code authentication, then
        // AuthTokenLoginMapper, then InvitationDetailsZipper. A failure at any stage becomes a
        // LoginInvitationResult through toLoginResult.
        sessionController.authenticateWithInvitationCode(invitationCode)
            .flatMap(AuthTokenLoginMapper(this))
            .flatMap(InvitationDetailsZipper(sessionController.lanvarioApi, invitationCode))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { resultCallback(it.toLoginResult()) },
                onSuccess = LoginSuccessHandler(resultCallback)
            )
            .addTo(compositeDisposable)
    }

    /**
     * Errors go to resultCallback when one is given, else to the global error listener.
     */
    override fun login(userProfile: UserProfile, resultCallback: ((result: LoginCompletionResult) -> Unit)?) {
        // Only the profile's name is logged, not its credentials.
        Log.i(TAG, "Logging in as ${userProfile.name}")
        // Credentials are built before authenticateAndLogin runs. A WithUserId login without
        // appSecret therefore makes requireNotNull throw IllegalArgumentException out of this call
        // on the caller's thread, not through resultCallback.
        sessionController.authenticateAndLogin(
            userCredentials = when (val user = userProfile.user) {
                is User.WithIdToken -> UserCredentials.IdToken(user.idToken)
                is User.WithUserId -> UserCredentials.AppSecret(
                    requireNotNull(appSecret) {
                        "Must provide an appSecret when logging in with User.WithUserId"
                    },
                    user.userId
                )
                is User.WithInvitationCode -> UserCredentials.Invitation(user.invitationCode)
            },
            user = userProfile.toUser()
        ).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            onError = { resultCallback?.invoke(LoginCompletionResult.Error(it)) ?: errorListener(it) },
            onSuccess = {
                Log.d(TAG, "Identified User!")
                get<UploadManager>()
                resultCallback?.invoke(LoginCompletionResult.LoggedIn)
            }
        ).addTo(compositeDisposable)
    }

    override fun startLanvarioActivity(
        currentActivity: Activity,
        localParticipantSessionConfig: SessionConfig,
        remoteParticipant: ParticipantRequest?
    ) {
        // Overloads without an errorCallback send failures to the global errorListener.
        startLanvarioActivity(ActivityOrFragmentParam.ActivityParam(currentActivity), localParticipantSessionConfig, remoteParticipant, errorListener)
    }

    override fun startLanvarioActivity(
        currentActivity: Activity,
        localParticipantSessionConfig: SessionConfig,
        remoteParticipant: ParticipantRequest?,
        errorCallback: ((Throwable) -> Unit)?
    ) {
        // A null errorCallback also falls back to errorListener, so failures are never dropped
        // silently.
        startLanvarioActivity(ActivityOrFragmentParam.ActivityParam(currentActivity), localParticipantSessionConfig, remoteParticipant, errorCallback ?: errorListener)
    }

    override fun startLanvarioActivity(
        currentFragment: Fragment,
        localParticipantSessionConfig: SessionConfig,
        remoteParticipant: ParticipantRequest?
    ) {
        startLanvarioActivity(ActivityOrFragmentParam.FragmentParam(currentFragment), localParticipantSessionConfig, remoteParticipant, errorListener)
    }

    override fun startLanvarioActivity(
        currentFragment: Fragment,
        localParticipantSessionConfig: SessionConfig,
        remoteParticipant: ParticipantRequest?,
        errorCallback: ((Throwable) -> Unit)?
    ) {
        startLanvarioActivity(ActivityOrFragmentParam.FragmentParam(currentFragment), localParticipantSessionConfig, remoteParticipant, errorCallback ?: errorListener)
    }

    override fun startLanvarioActivity(
        currentActivity: Activity,
        invitation: LanvarioInvitation,
        localParticipantSessionConfig: SessionConfig,
        errorCallback: ((Throwable) -> Unit)?
    ) {
        // Only the invitation's code is used; the rest of LanvarioInvitation is not passed on.
        startLanvarioActivity(
            ActivityOrFragmentParam.ActivityParam(currentActivity),
            invitation.invitationCode,
            localParticipantSessionConfig,
            errorCallback ?: errorListener
        )
    }

    override fun startLanvarioActivity(
        currentFragment: Fragment,
        invitation: LanvarioInvitation,
        localParticipantSessionConfig: SessionConfig,
        errorCallback: ((Throwable) -> Unit)?
    ) {
        startLanvarioActivity(
            ActivityOrFragmentParam.FragmentParam(currentFragment),
            invitation.invitationCode,
            localParticipantSessionConfig,
            errorCallback ?: errorListener
        )
    }

    /**
     * Starts the session of the invitation the logged-in user redeemed with [invitationCode].
     */
    internal fun startLanvarioActivity(
        activityOrFragmentParam: ActivityOrFragmentParam,
        invitationCode: String,
        localParticipantSessionConfig: SessionConfig,
        errorCallback: (Throwable) -> Unit
    ) {
        // Takes the first currentUser value in whatever state it is. ActivityStartCompletable
        // decides what to do with it. Failures go to errorCallback, and success has no handler.
        sessionController.currentUser
            .firstOrError()
            .flatMapCompletable(
                ActivityStartCompletable(this, invitationCode, activityOrFragmentParam, localParticipantSessionConfig)
            )
            .subscribeBy(onError = errorCallback)
            .addTo(compositeDisposable)
    }

    override fun showInvitationDialog(
        lanvarioInvitation: LanvarioInvitation,
        currentActivity: Activity,
        resultCallback: ((InvitationDialogResult) -> Unit)?
    ) {
        // currentActivity must really be a FragmentActivity; for any other Activity this cast
        // throws ClassCastException before the dialog shows.
        showInvitationDialog(
            lanvarioInvitation,
            ActivityOrFragmentParam.ActivityParam(currentActivity),
            resultCallback
        ).show((currentActivity as FragmentActivity).supportFragmentManager, PendingInvitationDialogFragment::class.java.simpleName)
    }

    override fun showInvitationDialog(
        lanvarioInvitation: LanvarioInvitation,
        currentFragment: Fragment,
        resultCallback: ((InvitationDialogResult) -> Unit)?
    ) {
        // The child fragment manager ties the dialog's lifecycle to the calling fragment, not to
        // its activity.
        showInvitationDialog(
            lanvarioInvitation,
            ActivityOrFragmentParam.FragmentParam(currentFragment),
            resultCallback
        ).show(currentFragment.childFragmentManager, PendingInvitationDialogFragment::class.java.simpleName)
    }

    /**
     * Accepting starts the invitation's session as a local customer; declining only reports it.
     */
    private fun showInvitationDialog(
        lanvarioInvitation: LanvarioInvitation,
        activityOrFragmentParam: ActivityOrFragmentParam,
        resultCallback: ((InvitationDialogResult) -> Unit)?
    ) = PendingInvitationDialogFragment.newInstance(
        lanvarioInvitation,
        InviteAcceptAction(this, resultCallback, lanvarioInvitation, activityOrFragmentParam),
        InviteDeclineAction(resultCallback, lanvarioInvitation)
    )

    override fun startLanvarioActivityForInvitation(
        invitationCode: String,
        currentActivity: Activity,
        localParticipantSessionConfig: SessionConfig
    ) {
        startLanvarioActivityForInvitation(
            invitationCode,
            ActivityOrFragmentParam.ActivityParam(currentActivity),
            localParticipantSessionConfig
        )
    }

    override fun startLanvarioActivityForInvitation(
        invitationCode: String,
        currentFragment: Fragment,
        localParticipantSessionConfig: SessionConfig
    ) {
        startLanvarioActivityForInvitation(
            invitationCode,
            ActivityOrFragmentParam.FragmentParam(currentFragment),
            localParticipantSessionConfig
        )
    }

    private fun startLanvarioActivityForInvitation(
        invitationCode: String,
        activityOrFragmentParam: ActivityOrFragmentParam,
        localParticipantSessionConfig: SessionConfig
    ) {
        // Failures go only to errorListener, because these overloads take no callback. On
        // completion, UploadManager is forced into existence, as in the other login paths.
        sessionController.authenticateWithInvitationCode(invitationCode)
            .flatMapCompletable(
                InvitationAuthFlow(
                    this,
                    activityOrFragmentParam,
                    localParticipantSessionConfig
                )
            )
            .subscribeBy(
                onError = errorListener,
                onComplete = {
                    Log.d(TAG, "Identified User!")
                    get<UploadManager>()
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Handles the ParticipantRequest overloads; the optional referenceId and roomSid are passed on
     * to requestStartLanvario.
     */
    private fun startLanvarioActivity(
        activityOrFragmentParam: ActivityOrFragmentParam,
        localParticipantSessionConfig: SessionConfig,
        remoteParticipant: ParticipantRequest?,
        errorCallback: (Throwable) -> Unit,
        referenceId: String? = null,
        roomSid: String? = null
    ) {
        // Converts the public request to the internal form that is put in the room intent and
        // drives the remote-controller setup.
        val participantRequest = remoteParticipant?.let(ParticipantRequestInternal.Companion::fromParticipantRequest)
        // The defer matters because requestStartLanvario changes setup state and starts the
        // activity as soon as it is called. Deferring delays all of that until subscription, which
        // for a remote participant happens only after the placed call passes OutgoingCallFilter.
        val startLanvario = Completable.defer {
            requestStartLanvario(activityOrFragmentParam, localParticipantSessionConfig.impl, participantRequest, referenceId, roomSid)
        }
        // A session with a remote participant is placed as an outgoing telecom call first.
        (participantRequest?.let {
            (telecomController as TelecomController).placeCall(it.remoteUserId).flatMapCompletable(OutgoingCallFilter(startLanvario))
        } ?: startLanvario).subscribeBy(
            onError = errorCallback
        ).addTo(compositeDisposable)
    }

    /**
     * A missing errorCallback falls back to errorListener, as in the other public overloads.
     */
    override fun openTutorial(currentActivity: Activity, tutorials: List<ByteArray>, errorCallback: ((Throwable) -> Unit)?) {
        openTutorial(ActivityOrFragmentParam.ActivityParam(currentActivity), tutorials, errorCallback ?: errorListener)
    }

    override fun openTutorial(currentFragment: Fragment, tutorials: List<ByteArray>, errorCallback: ((Throwable) -> Unit)?) {
        openTutorial(ActivityOrFragmentParam.FragmentParam(currentFragment), tutorials, errorCallback ?: errorListener)
    }

    /**
     * Decoding runs on the computation scheduler, off the caller's thread. Parsed tutorials start
     * an ONSITE_CUSTOMER room, and TutorialStarter is applied to its RoomController through
     * roomControllerConfig.
     */
    private fun openTutorial(activityOrFragmentParam: ActivityOrFragmentParam, tutorials: List<ByteArray>, errorCallback: (Throwable) -> Unit) {
        // Tutorials are parsed only when the device supports them. A parse or validation failure
        // reaches errorCallback instead of opening a room.
        checkSupport(Feature.TUTORIAL)
            .observeOn(Schedulers.computation())
            .flatMap { supported ->
                if (supported) Single.just(tutorials.map { Tutorial.decodeFromByteArray(it) })
                else Single.error(LanvarioException("Tutorials not supported on this device"))
            }
            .doOnSuccess(::validateTutorials)
            .flatMapCompletable { parsedTutorials ->
                requestStartLanvario(
                    activityOrFragmentParam,
                    pro.lanvario.sdk.internal.SessionConfig.ONSITE_CUSTOMER,
                    roomControllerConfig = TutorialStarter(parsedTutorials)
                )
            }
            .subscribeBy(
                onError = errorCallback
            ).addTo(compositeDisposable)
    }

    /**
     * The side effects before the return run synchronously when this method is called, not when
     * the Completable is subscribed: the state reset, the permission check and the activity start.
     * The returned chain is cold and does its login wait and room work only once subscribed. It
     * completes through RoomExitCompletable on the room's exit code.
     */
    internal fun requestStartLanvario(
        activityOrFragmentParam: ActivityOrFragmentParam?,
        localParticipantSessionConfig: pro.lanvario.sdk.internal.SessionConfig,
        remoteParticipant: ParticipantRequestInternal? = null,
        referenceId: String? = null,
        roomSid: String? = null,
        roomControllerConfig: (RoomController.() -> Unit)? = null,
        openRoomActivity: Boolean = true
    ): Completable {
        // Reset first, so observers of the setup state see NotSetup for the new attempt even when
        // the permission check below fails.
        sessionController.updateRoomSetupState(RoomSetupState.NotSetup)
        getMissingPermissions(application).let { missingPermissions ->
            if (missingPermissions.isNotEmpty()) {
                // Returning early means no room screen opens without permissions; the state stays
                // NotSetup, not Error.
                return Completable.error(PermissionException(missingPermissions))
            }
        }

        val lanvarioRoomIntent = createLanvarioRoomIntent(remoteParticipant)
        Log.i(TAG, "Opening a Lanvario as ${localParticipantSessionConfig.label}")
        // With openRoomActivity false, no screen is started here; the caller is expected to be
        // showing the room already.
        if (openRoomActivity) startRoomActivity(lanvarioRoomIntent, activityOrFragmentParam)

        // Only LoggedIn values pass. take(1) ends the wait at the first one, and the timeout
        // covers only the wait for that first value. If no logged-in user appears within
        // LOGIN_TIMEOUT_MS, NotLoggedInException is emitted and the state becomes Error.
        val exitCodeObservable = sessionController
            .currentUser
            .filter { it is CurrentUser.LoggedIn }
            .cast(CurrentUser.LoggedIn::class.java)
            .take(1)
            .timeout(
                LOGIN_TIMEOUT_MS,
                TimeUnit.MILLISECONDS,
                Observable.error(NotLoggedInException("Login failed to happen within the timeout period."))
            )
            .doOnError {
                // Any error up to this point, not only the timeout, marks the setup as failed.
                sessionController.updateRoomSetupState(RoomSetupState.Error)
            }
            .observeOn(Schedulers.io())
            .flatMapSingle {

                // Null and "" count the same: with roomSid "" and referenceId "ref", a new room is
                // created with referenceId "ref". A non-empty roomSid joins that existing room,
                // and referenceId is ignored.
                if (roomSid != null && roomSid.isNotEmpty()) {
                    Log.d(TAG, "Joining existing room with roomSid $roomSid")
                    sessionController.joinRoom(roomSid)
                } else {
                    Log.d(TAG, "Creating a new room with referenceId $referenceId")
                    sessionController.createRoom(referenceId = referenceId)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .map(sessionController::getOrCreateRoomScope)
            .map { it.get<RoomController>() }
            .flatMapSingle { roomController ->
                roomController.setLocalParticipantSessionConfig(localParticipantSessionConfig)
                // Runs after the session config is set and before Setup is published, so tutorial
                // setup sees the configured controller.
                roomControllerConfig?.invoke(roomController)

                // When joining, the remote controller is created in every case; when creating a
                // room, it is created only if a remote participant was requested.
                if (roomSid != null && roomSid.isNotEmpty()) {
                    roomController.getOrCreateRemoteLanvarioController()
                    sessionController.updateRoomSetupState(RoomSetupState.Setup)
                    roomController.roomExitCode
                } else {
                    remoteParticipant?.let {
                        roomController.getOrCreateRemoteLanvarioController()
                    }
                    sessionController.updateRoomSetupState(RoomSetupState.Setup)

                    // The exit code Single keeps the chain open for the whole room session, so the
                    // returned Completable ends when the room ends.
                    roomController.roomExitCode
                }

            }

        // RoomExitCompletable turns the exit code into completion or an error.
        return exitCodeObservable
            .flatMapCompletable(RoomExitCompletable)
    }

    private fun createLanvarioRoomIntent(remoteParticipant: ParticipantRequestInternal?): Intent {
        // The intent comes from the injected IntentCreator, and its target is then forced to
        // LanvarioRoomActivity.
        val intent = (intentCreator as IntentCreator).createIntent()
        intent.setClass(application, LanvarioRoomActivity::class.java)
        remoteParticipant?.let {
            // Only set when there is a remote participant; the room screen gets no initial request
            // otherwise.
            intent.putExtra("pro.lanvario.sdk.INITIAL_PARTICIPANT_REQUEST", it)
        }

        return intent
    }

    /**
     * The when is exhaustive over the sealed param plus null. Activity and Fragment hosts use
     * startActivityForResult with LANVARIO_ROOM_REQUEST, which getExitCode later matches.
     */
    private fun startRoomActivity(lanvarioRoomIntent: Intent, activityOrFragmentParam: ActivityOrFragmentParam?) {
        when (activityOrFragmentParam) {
            is ActivityOrFragmentParam.ActivityParam -> activityOrFragmentParam.activity.startActivityForResult(lanvarioRoomIntent,
                LANVARIO_ROOM_REQUEST
            )
            is ActivityOrFragmentParam.FragmentParam -> activityOrFragmentParam.fragment.startActivityForResult(lanvarioRoomIntent,
                LANVARIO_ROOM_REQUEST
            )
            // An answered incoming call has no host activity to start from.
            null -> application.startActivity(lanvarioRoomIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Returns null for results from other requests. A non-OK result, missing data or a missing
     * exit-code extra all become "lanvario:error".
     */
    override fun getExitCode(requestCode: Int, resultCode: Int, data: Intent?): String? {
        // Example: requestCode LANVARIO_ROOM_REQUEST with RESULT_OK and data lacking the exit-code
        // extra gives "lanvario:error"; any other requestCode gives null so the host can handle
        // its own results.
        return when {
            requestCode != LANVARIO_ROOM_REQUEST -> null
            resultCode != Activity.RESULT_OK -> {
                Log.d(TAG, "Got unexpected result code $resultCode from LanvarioRoomActivity")
                "lanvario:error"
            }
            data == null -> "lanvario:error"
            else -> data.getStringExtra("pro.lanvario.sdk.EXTRA_EXIT_CODE") ?: "lanvario:error"
        }
    }

    override fun logout() {
        Log.d(TAG, "Logging out current user")
        // Only the session is logged out; subscriptions in compositeDisposable stay active.
        sessionController.logout()
    }

    override fun getSupportedCountries(resultCallback: (result: SupportedCountriesResult) -> Unit) {
        // Each server country becomes a Country of calling code, ISO code and name, in server
        // order.
        sessionController.lanvarioApi.getCountries()
            .map { response -> response.countries.map { Country(it.callingCode, it.isoCode, it.countryName) } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { resultCallback(SupportedCountriesResult.Error(it)) },
                onSuccess = { resultCallback(SupportedCountriesResult.SupportedCountries(it)) }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Waits for a logged-in user, then sends the invitation from the user's company.
     */
    override fun createInvitation(
        toUserName: String,
        referenceId: String?,
        phone: String?,
        invitationType: InvitationType,
        resultCallback: (result: CreateInvitationResult) -> Unit
    ) {
        // These checks run before any network call. The two validation failures reach
        // resultCallback synchronously on the caller's thread, while the network path reports on
        // the main thread.
        when {
            toUserName.isBlank() -> resultCallback(CreateInvitationResult.Error.InvalidUserName)
            // The phone number is checked only for PHONE invitations; a LINK invitation passes
            // even with a null phone.
            invitationType == InvitationType.PHONE &&
                    !(phoneNumberUtil as PhoneNumberUtil).isGlobalPhoneNumber(phone) ->
                resultCallback(CreateInvitationResult.Error.InvalidPhoneNumber)
            else -> sessionController.currentUser
                .filter(CreateInvitationLoggedInPredicate)
                .cast(CurrentUser.LoggedIn::class.java)
                .firstOrError()
                .flatMap(
                    CreateInvitationMapper(
                        this, sessionController.lanvarioApi, toUserName, referenceId.orEmpty(), phone, invitationType
                    )
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { resultCallback(CreateInvitationResult.Error.UnexpectedError(it)) },
                    onSuccess = InvitationCreatedHandler(resultCallback)
                )
                .addTo(compositeDisposable)
        }
    }

    /**
     * The when is exhaustive, so a new InvitationType fails to compile until it is mapped here.
     */
    internal fun toDeliveryType(invitationType: InvitationType): DeliveryType = when (invitationType) {
        InvitationType.LINK -> DeliveryType.LINK
        InvitationType.PHONE -> DeliveryType.SMS
    }

    override fun getCompanySettings(companyCode: String, resultCallback: (result: CompanySettingsResult) -> Unit) {
        // associate keeps the last value for duplicate keys. An absent key leaves its URL null
        // rather than failing the call.
        sessionController.lanvarioApi.getCompanyPublicSettings(companyCode)
            .map { response ->
                val settings = response.settings.associate { it.key to it.value }
                LanvarioCompanySettings(
                    LanvarioUserAgreement(
                        termsAndConditionsUrl = settings[CompanySettings.CUSTOMER_TS_AND_CS_URL],
                        privacyPolicyUrl = settings[CompanySettings.CUSTOMER_PRIVACY_POLICY_URL]
                    )
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { resultCallback(CompanySettingsResult.Error(it)) },
                onSuccess = { resultCallback(CompanySettingsResult.Success(it)) }
            )
            .addTo(compositeDisposable)
    }

    /**
     * The logged-in wait means that before login the callback is not called until a user logs in.
     * Success reports only whether the latest terms were accepted.
     */
    override fun verifyTerms(resultCallback: (result: VerifyTermsResult) -> Unit) {
        sessionController.currentUser
            .filter(LoggedInTermsFilter)
            .cast(CurrentUser.LoggedIn::class.java)
            .firstOrError()
            .flatMap(TermsStatusFetcher(sessionController.lanvarioApi))
            .map { it.acceptedLatest }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { resultCallback(VerifyTermsResult.Error(it)) },
                onSuccess = VerifyTermsResultCallback(resultCallback)
            )
            .addTo(compositeDisposable)
    }

    /**
     * Same logged-in wait as verifyTerms; accepts is passed as given, so false sends a rejection.
     */
    override fun acceptTerms(accepts: Boolean, resultCallback: (result: AcceptTermsResult) -> Unit) {
        sessionController.currentUser
            .filter(AcceptTermsLoggedInPredicate)
            .cast(CurrentUser.LoggedIn::class.java)
            .firstOrError()
            .flatMap(AcceptTermsMapper(sessionController.lanvarioApi, accepts))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { resultCallback(AcceptTermsResult.Error(it)) },
                onSuccess = AcceptTermsResultNotifier(resultCallback)
            )
            .addTo(compositeDisposable)
    }

    /**
     * The incoming-call monitor is stopped first so it raises no more calls; Koin is closed, then
     * every pending subscription is disposed. The instance cannot be reused after this.
     */
    internal override fun reset() {
        (incomingCallMonitor as IncomingCallMonitor).stop()
        closeKoin()
        compositeDisposable.dispose()
    }

    /**
     * It runs inside doOnSuccess, so throwing here would route the error to errorCallback and stop
     * the tutorial from opening.
     */
    private fun validateTutorials(tutorials: List<Tutorial>) {
        // No validation is performed yet
    }

    /**
     * Looks up PermissionUtil on each read, so the list is recomputed every time.
     */
    override val requiredPermissions: List<String>
        get() = get<PermissionUtil>().getRequiredPermissions()

    override fun getMissingPermissions(context: Context): List<String> {
        return get<PermissionUtil>().getMissingPermissions(context)
    }

    /**
     * Being sealed lets startRoomActivity's when cover both host kinds without an else branch.
     */
    internal sealed class ActivityOrFragmentParam {
        data class ActivityParam(val activity: Activity) : ActivityOrFragmentParam()
        data class FragmentParam(val fragment: Fragment) : ActivityOrFragmentParam()
    }

    companion object {
        /**
         * Hosts must pass their onActivityResult values to getExitCode, which matches this request
         * code.
         */
        const val LANVARIO_ROOM_REQUEST = 29205
        const val LOGIN_TIMEOUT_MS = 30000L // 30 seconds
        private const val SERVICE_URL_PREFIX = "https://api."
        /**
         * Shared with InvitationAuthStep so its log lines appear under the same tag.
         */
        internal val TAG: String = Lanvario::class.java.simpleName
    }

}
