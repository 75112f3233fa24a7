package pro.lanvario.sdk.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.util.Consumer
import androidx.fragment.app.Fragment
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import pro.lanvario.commons.model.proto.LanvarioRoomCredentials
import pro.lanvario.model.proto.Tutorial
import pro.lanvario.sdk.Lanvario
import pro.lanvario.sdk.LanvarioRoomActivity
import pro.lanvario.sdk.internal.api.apiModule
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.di.StringValue
import pro.lanvario.sdk.internal.di.remoteLanvarioModule
import pro.lanvario.sdk.internal.di.roomModule
import pro.lanvario.sdk.internal.di.sdkModule
import pro.lanvario.sdk.internal.di.tutorialModule
import pro.lanvario.sdk.internal.di.uploadModule
import pro.lanvario.sdk.internal.extensions.flatMapSingle
import pro.lanvario.sdk.internal.upload.UploadManager
import pro.lanvario.sdk.internal.util.PermissionUtil
import java.util.EnumMap
import java.util.concurrent.TimeUnit
import org.koin.android.ext.koin.androidContext
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.koinApplication

/**
 * Implements Lanvario on top of a Koin container. Every subscription is added to
 * compositeDisposable, so reset() cancels all pending work.
 */
internal class LanvarioImpl(configuration: Lanvario.Configuration) : Lanvario(), LanvarioKoinComponent {

    private val application = configuration.application
    private val appId = configuration.appId.toString()
    /**
     * When the configuration gives no environment, SANDBOX is used, and the service URL is built
     * from it.
     */
    private val environment: Environment = configuration.environment ?: Environment.SANDBOX
    private val appSecret = configuration.appSecret?.toString()
    private val errorListener = configuration.errorListener

    private val compositeDisposable = CompositeDisposable()

    private val featureSupport: MutableMap<Feature, Single<Boolean>>
    private val featureChecks: FeatureChecks by inject()
    internal val sessionController: SessionController by inject()

    init {
        Log.i(TAG, "Initializing Lanvario SDK")
        featureSupport = EnumMap(Feature::class.java)
        // An already registered Koin app is reused, and then none of these modules are loaded
        // again. A new app is created and registered only when none exists.
        val koinApp = getKoinAppOrNull() ?: koinApplication {
            modules(apiModule, sdkModule, roomModule, remoteLanvarioModule, uploadModule)
        }.also {
            it.androidContext(application)
            setKoinApp(it)
        }
        val serviceUrl = SERVICE_URL_PREFIX + environment.domain
        koinApp.koin.declare(serviceUrl, named("baseUrl"), override = true)
        koinApp.koin.declare(appId, named("appId"), override = true)

        // cache() makes the ARCore check run at most once, and the AR and TUTORIAL checks share
        // that one result.
        featureSupport[Feature.AR] = featureChecks.checkArCore().cache()
        // Tutorial support requires both ARCore and Sceneform support
        featureSupport[Feature.TUTORIAL] = Singles.zip(
            featureSupport.getValue(Feature.AR),
            featureChecks.checkSceneform()
        ) { arCoreSupported, sceneformSupported -> arCoreSupported && sceneformSupported }
            .doOnSubscribe { Log.i(TAG, "Checking tutorial support...") }
            .doOnSuccess { Log.i(TAG, "Tutorials supported: $it") }
            .cache()

        // Load modules for supported features
        checkSupport(Feature.TUTORIAL).subscribeBy(
            onError = { Log.e(TAG, "Failed to check for tutorial support", it) },
            onSuccess = { supported ->
                if (supported) getKoin().loadModules(listOf(tutorialModule))
            }
        ).addTo(compositeDisposable)

        // Restores the session after a process restart. get<UploadManager>() only forces the
        // upload manager to be created once a user is known.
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
     * Every listed feature must report true. A feature with no registered check counts as false,
     * and an error from any check fails the whole result.
     */
    private fun checkSupport(features: List<Feature>): Single<Boolean> =
        Observable.fromIterable(features)
            .flatMapSingle(true) { feature -> featureSupport[feature] ?: Single.just(false) }
            .toList()
            .map { it.allTrue() }

    private fun checkSupport(feature: Feature): Single<Boolean> = checkSupport(listOf(feature))

    /**
     * The callback runs on the main thread and only on success. Errors go to errorListener, and
     * resultCallback is never called with them.
     */
    override fun checkSupport(resultCallback: Consumer<Boolean>, vararg feature: Feature) {
        checkSupport(feature.asList())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = errorListener,
                onSuccess = { resultCallback.accept(it) }
            )
            .addTo(compositeDisposable)
    }

    override fun login(userProfile: UserProfile) {
        Log.i(TAG, "Logging in as ${userProfile.name}")
        // For User.WithUserId, a missing appSecret throws IllegalArgumentException here,
        // synchronously, before anything is subscribed.
        sessionController.authenticateAndLogin(
            credentials = when (val user = userProfile.user) {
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
        ).subscribeBy(
            onError = errorListener,
            onSuccess = {
                Log.d(TAG, "Identified User!")
                get<UploadManager>()
            }
        ).addTo(compositeDisposable)
    }

    override fun startLanvarioActivity(
        currentActivity: Activity,
        localParticipantSessionConfig: SessionConfig,
        remoteParticipant: ParticipantRequest?
    ) {
        startLanvarioActivity(ActivityOrFragmentParam.ActivityParam(currentActivity), localParticipantSessionConfig, remoteParticipant)
    }

    override fun startLanvarioActivity(
        currentFragment: Fragment,
        localParticipantSessionConfig: SessionConfig,
        remoteParticipant: ParticipantRequest?
    ) {
        startLanvarioActivity(ActivityOrFragmentParam.FragmentParam(currentFragment), localParticipantSessionConfig, remoteParticipant)
    }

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
        // Authenticates with the code first. InvitationAuthFlow then decides what happens with the
        // resulting invitation.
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

    private fun startLanvarioActivity(
        activityOrFragmentParam: ActivityOrFragmentParam,
        localParticipantSessionConfig: SessionConfig,
        remoteParticipant: ParticipantRequest?,
        referenceId: String? = null,
        roomSid: String? = null
    ) {
        startLanvario(activityOrFragmentParam, localParticipantSessionConfig.impl,
            remoteParticipant?.let(ParticipantRequestInternal.Companion::fromParticipantRequest),
            referenceId,
            roomSid).subscribeBy(
            onError = errorListener
        ).addTo(compositeDisposable)
    }

    override fun openTutorial(currentActivity: Activity, tutorials: List<ByteArray>) {
        openTutorial(ActivityOrFragmentParam.ActivityParam(currentActivity), tutorials)
    }

    override fun openTutorial(currentFragment: Fragment, tutorials: List<ByteArray>) {
        openTutorial(ActivityOrFragmentParam.FragmentParam(currentFragment), tutorials)
    }

    private fun openTutorial(activityOrFragmentParam: ActivityOrFragmentParam, tutorials: List<ByteArray>) {
        // Tutorials are parsed only when the device supports them. A parse or validation failure
        // reaches errorListener instead of opening a room.
        checkSupport(Feature.TUTORIAL)
            .observeOn(Schedulers.computation())
            .flatMap { supported ->
                if (supported) Single.just(tutorials.map { Tutorial.protoUnmarshal(it) })
                else Single.error(LanvarioException("Tutorials not supported on this device"))
            }
            .doOnSuccess(::validateTutorials)
            .flatMapCompletable { parsedTutorials ->
                startLanvario(
                    activityOrFragmentParam,
                    pro.lanvario.sdk.internal.SessionConfig.ONSITE_CUSTOMER,
                    roomControllerConfig = TutorialRoomConfig(parsedTutorials)
                )
            }
            .subscribeBy(
                onError = errorListener
            ).addTo(compositeDisposable)
    }

    /**
     * The order matters here. Setup state is reset to NOT_SETUP, permissions are checked, and the
     * room activity is launched right away. Login and room setup then finish in the background.
     * Subscribing is what drives the room setup.
     */
    internal fun startLanvario(
        activityOrFragmentParam: ActivityOrFragmentParam,
        localParticipantSessionConfig: pro.lanvario.sdk.internal.SessionConfig,
        remoteParticipant: ParticipantRequestInternal? = null,
        referenceId: String? = null,
        roomSid: String? = null,
        roomControllerConfig: (RoomController.() -> Unit)? = null
    ): Completable {
        sessionController.updateRoomSetupState(RoomSetupState.NOT_SETUP)
        getMissingPermissions(application).let { missingPermissions ->
            if (missingPermissions.isNotEmpty()) {
                // With permissions missing, no activity is launched and setup state stays
                // NOT_SETUP.
                return Completable.error(PermissionException(missingPermissions))
            }
        }

        val lanvarioRoomIntent = createLanvarioRoomIntent(remoteParticipant)
        Log.i(TAG, "Opening a Lanvario as ${localParticipantSessionConfig.label}")
        startRoomActivity(lanvarioRoomIntent, activityOrFragmentParam)

        // Only the first LoggedIn user is used. If none appears within LOGIN_TIMEOUT_MS (30000
        // ms), the stream fails with NotLoggedInException.
        val exitCodeObservable = sessionController
            .getCurrentUser()
            .filter { it is CurrentUser.LoggedIn }
            .cast(CurrentUser.LoggedIn::class.java)
            .take(1)
            .timeout(
                LOGIN_TIMEOUT_MS,
                TimeUnit.MILLISECONDS,
                Observable.error(NotLoggedInException("Login failed to happen within the timeout period."))
            )
            .doOnError {
                // This sits before the room call, so only a login failure or timeout marks setup
                // as ERROR. Room creation errors pass through without it.
                sessionController.updateRoomSetupState(RoomSetupState.ERROR)
            }
            .observeOn(Schedulers.io())
            .flatMapSingle {

                // A null or empty roomSid creates a new room. Any other value joins that existing
                // room.
                if (roomSid != null && roomSid.isNotEmpty()) {
                    Log.d(TAG, "Joining existing room with roomSid $roomSid")
                    sessionController.joinRoom(roomSid)
                } else {
                    Log.d(TAG, "Creating a new room with referenceId $referenceId")
                    sessionController.createRoom(referenceId = referenceId)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .map(::getOrCreateRoomScope)
            .map { it.get<RoomController>() }
            .flatMapSingle { roomController ->
                roomController.localParticipantSessionConfig = localParticipantSessionConfig
                // Runs after the session config is set and before the remote controller is made or
                // SETUP is published. A tutorial config therefore sees a prepared controller.
                roomControllerConfig?.invoke(roomController)

                if (roomSid != null && roomSid.isNotEmpty()) {
                    // Joining an existing room always creates the remote controller, even when no
                    // remoteParticipant was given.
                    roomController.getOrCreateRemoteLanvarioController()
                    sessionController.updateRoomSetupState(RoomSetupState.SETUP)
                    roomController.roomExitCode
                } else {
                    // For a new room, the remote controller is created only when a participant is
                    // requested.
                    remoteParticipant?.let {
                        roomController.getOrCreateRemoteLanvarioController()
                    }
                    sessionController.updateRoomSetupState(RoomSetupState.SETUP)

                    roomController.roomExitCode
                }

            }

        return exitCodeObservable
            .flatMapCompletable(CompleteLanvarioSetup)
    }

    /**
     * Reuses an existing ROOM scope if there is one. Its credentials are declared only when the
     * scope is first created, so a reused scope keeps the roomSid and token it was created with.
     */
    private fun getOrCreateRoomScope(lanvarioRoomCredentials: LanvarioRoomCredentials): Scope = getKoin().run {
        getScopeOrNull(pro.lanvario.sdk.internal.di.Scope.ROOM.name) ?:
                createScope(pro.lanvario.sdk.internal.di.Scope.ROOM.name, pro.lanvario.sdk.internal.di.Scope.ROOM).also {
                    it.declare(lanvarioRoomCredentials.roomSid, StringValue.ROOM_SID, override = true)
                    it.declare(lanvarioRoomCredentials.token, StringValue.TWILIO_ACCESS_TOKEN, override = true)
                }
    }

    private fun createLanvarioRoomIntent(remoteParticipant: ParticipantRequestInternal?): Intent {
        val intent = Intent()
        intent.setClass(application, LanvarioRoomActivity::class.java)
        // The participant extra is added only when a remote participant was requested.
        remoteParticipant?.let {
            intent.putExtra("pro.lanvario.sdk.INITIAL_PARTICIPANT_REQUEST", it)
        }

        return intent
    }

    private fun startRoomActivity(lanvarioRoomIntent: Intent, activityOrFragmentParam: ActivityOrFragmentParam) {
        // Starting from the fragment sends the result to the fragment's onActivityResult instead
        // of its activity's.
        when (activityOrFragmentParam) {
            is ActivityOrFragmentParam.ActivityParam -> activityOrFragmentParam.activity.startActivityForResult(lanvarioRoomIntent,
                LANVARIO_ROOM_REQUEST
            )
            is ActivityOrFragmentParam.FragmentParam -> activityOrFragmentParam.fragment.startActivityForResult(lanvarioRoomIntent,
                LANVARIO_ROOM_REQUEST
            )
        }
    }

    /**
     * Returns null for results from other requests. A non-OK result, missing data or a missing
     * exit-code extra all become "lanvario:error".
     */
    override fun getExitCode(requestCode: Int, resultCode: Int, data: Intent?): String? {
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
        sessionController.logout()
    }

    internal override fun reset() {
        // Closing Koin and disposing subscriptions means a new instance has to build its container
        // again.
        closeKoin()
        compositeDisposable.dispose()
    }

    /**
     * It runs inside doOnSuccess, so throwing here would route the error to errorListener and stop
     * the tutorial from opening.
     */
    private fun validateTutorials(tutorials: List<Tutorial>) {
        // No validation is performed yet
    }

    override fun getRequiredPermissions(): List<String> {
        return get<PermissionUtil>().getRequiredPermissions()
    }

    override fun getMissingPermissions(context: Context): List<String> {
        return get<PermissionUtil>().getMissingPermissions(context)
    }

    internal sealed class ActivityOrFragmentParam {
        data class ActivityParam(val activity: Activity) : ActivityOrFragmentParam()
        data class FragmentParam(val fragment: Fragment) : ActivityOrFragmentParam()
    }

    companion object {
        /**
         * The launch and getExitCode both use this code to recognise the room activity's result.
         */
        const val LANVARIO_ROOM_REQUEST = 29205
        const val LOGIN_TIMEOUT_MS = 30000L // 30 seconds
        private const val SERVICE_URL_PREFIX = "https://api."
        internal val TAG: String = Lanvario::class.java.simpleName
    }

}
