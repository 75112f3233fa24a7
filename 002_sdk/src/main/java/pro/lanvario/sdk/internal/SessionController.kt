/*
 * Runs the user session: it authenticates with one of four credential kinds, persists the tokens,
 * then logs in by validating the app, updating the device, identifying the user and building a
 * user wall before publishing LoggedIn. Room calls read the first value of the current-user
 * subject, fail with NotLoggedInException when logged out, and ask the backend for room
 * credentials, which getOrCreateRoomScope turns into a Koin ROOM scope. Shared state lives in
 * BehaviorSubjects for the user, device, room setup state, active components and camera
 * visibility, while orientation goes through a debounced replayed stream. Login has to succeed
 * before any room call, and roomScope only emits once updateRoomSetupState has published Setup.
 */
package pro.lanvario.sdk.internal

import android.util.Log
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import org.koin.core.scope.Scope
import pbandk.plus
import pro.lanvario.commons.model.proto.CreateRoomResponse
import pro.lanvario.commons.model.proto.CreateRoomTokenResponse
import pro.lanvario.commons.model.proto.Device
import pro.lanvario.commons.model.proto.GetCurrentInvitationResponse
import pro.lanvario.commons.model.proto.GrantTokenFromInvitationResponse
import pro.lanvario.commons.model.proto.IdentifyUserResponse
import pro.lanvario.commons.model.proto.Invitation
import pro.lanvario.commons.model.proto.LanvarioRoomCredentials
import pro.lanvario.commons.model.proto.Room
import pro.lanvario.commons.model.proto.UpdateDeviceResponse
import pro.lanvario.commons.model.proto.User
import pro.lanvario.commons.model.proto.VideoCodec
import pro.lanvario.model.proto.AuthTokenResponse
import pro.lanvario.sdk.internal.api.AuthApi
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.api.authWithExternalUserId
import pro.lanvario.sdk.internal.api.authWithIdToken
import pro.lanvario.sdk.internal.api.authWithInvitation
import pro.lanvario.sdk.internal.api.authWithRefreshToken
import pro.lanvario.sdk.internal.api.createRoom
import pro.lanvario.sdk.internal.api.createRoomToken
import pro.lanvario.sdk.internal.api.createUserTokens
import pro.lanvario.sdk.internal.api.identifyUser
import pro.lanvario.sdk.internal.api.updateDevice
import pro.lanvario.sdk.internal.auth.AuthPersister
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.di.StringValue
import pro.lanvario.sdk.internal.di.UserWallParams
import pro.lanvario.sdk.internal.extensions.toAuthTokenResponse
import pro.lanvario.sdk.internal.model.CurrentUser
import pro.lanvario.sdk.internal.model.RoomComponents
import pro.lanvario.sdk.internal.model.RoomSetupState
import pro.lanvario.sdk.internal.telecom.IncomingCallInfo
import pro.lanvario.sdk.internal.util.Orientation
import pro.lanvario.sdk.internal.wall.UserWall
import pro.lanvario.sdk.internal.util.RetryHttpRequest
import pro.lanvario.sdk.internal.util.logHttpErrorResponse
import retrofit2.HttpException
import java.util.concurrent.TimeUnit

/**
 * Holds the fully qualified name "pro.lanvario.sdk.internal.SessionController", not the simple class
 * name.
 */
private val TAG = SessionController::class.java.name

/**
 * Implements LanvarioKoinComponent so that getKoin() can resolve UserWall instances and the ROOM
 * scope; appId and baseUrl are only kept in the two private fields below.
 */
internal class SessionController(
    private val authApi: AuthApi,
    internal val lanvarioApi: LanvarioApi,
    private val authPersister: AuthPersister,
    private val deviceCreator: DeviceCreator,
    private val appValidator: AppValidator,
    appId: String,
    baseUrl: String
) : LanvarioKoinComponent {
    /**
     * Sent with every auth request and with getApp when the app is validated.
     */
    private val appSid = appId
    /**
     * Passed to the id-token, external-user-id and invitation auth calls, but not to the
     * refresh-token call.
     */
    private val serviceUrl = baseUrl

    /**
     * Starts as LoggedOut, so firstOrError in the room calls always gets a value at once, and any
     * room call made before login fails with NotLoggedInException.
     */
    private val _currentUser: BehaviorSubject<CurrentUser> = BehaviorSubject.createDefault(CurrentUser.LoggedOut)
    /**
     * Has no default, so subscribers to device wait until an updateDevice response that contains a
     * device.
     */
    private val _device: BehaviorSubject<Device> = BehaviorSubject.create()
    /**
     * Starts as NotSetup, so roomScope waits until updateRoomSetupState publishes Setup.
     */
    private val _isRoomSetup: BehaviorSubject<RoomSetupState> = BehaviorSubject.createDefault(RoomSetupState.NotSetup)

    /**
     * When a user is given, it is merged into the backend's stored user before identification; the
     * tokens are already persisted by authenticate before login starts.
     */
    fun authenticateAndLogin(userCredentials: UserCredentials, user: User? = null): Single<User> {
        return authenticate(userCredentials)
            .flatMap { login(it, user) }
    }

    fun authenticateAndLoginAfterRestart(): Maybe<User> {
        // Maybe.fromCallable completes empty when no refresh token is stored, so no request is
        // made and the caller receives no user instead of an error.
        return Maybe.fromCallable { authPersister.getRefreshToken() }
            .flatMapSingleElement {
                authenticateAndLogin(UserCredentials.RefreshToken(it))
            }
    }

    fun authenticateWithInvitationCode(invitationCode: String): Single<AuthTokenResponse> {
        // Clears the published user and the stored tokens first; on success the new tokens are
        // persisted, but nobody is logged in until the caller passes the returned response to
        // login.
        logout()
        // Because this handler sits after the retry transformer inside authenticate, it only
        // translates the error left over after retrying.
        return authenticate(UserCredentials.Invitation(invitationCode))
            .onErrorResumeNext(invitationCodeErrorHandler)
    }

    /**
     * The steps run strictly in order: app validation, device update, user identification, then
     * user wall creation; any failure stops the chain and leaves currentUser unchanged.
     */
    fun login(authTokenResponse: AuthTokenResponse, user: User? = null): Single<User> {
        return validateAppId()
            .andThen(updateDevice(deviceCreator.createDeviceWithAppId(appSid)))
            .flatMap {
                // The user sid comes from the auth token response and the device sid from the
                // update response; a response without a device fails login here.
                it.device?.sid?.let { deviceSid ->
                    identifyUser(authTokenResponse.lanvarioUserId, deviceSid, user)
                } ?: throw IllegalStateException("UpdateDevice returned no data")
            }
            .map(identifyResponseToUser)
            .flatMap { user -> createUserWall(user.sid).map { CurrentUser.LoggedIn(user, it) } }
            .doOnSuccess {
                // Published only after the user wall exists, so observers never see LoggedIn
                // without a UserWall.
                _currentUser.onNext(it)
            }
            .map { it.user }
    }

    /**
     * The user wall syncs with the user tokens the backend grants for the user.
     */
    private fun createUserWall(userSid: String): Single<UserWall> =
        lanvarioApi.createUserTokens(userSid)
            .doOnError {
                // This logging sits before the retry transformer, so it sees errors from the token
                // request itself.
                Log.e(TAG, "Error creating user tokens", it)
                if (it is HttpException) logHttpErrorResponse(it, TAG)
            }
            .compose(RetryHttpRequest())
            .map { getKoin().get<UserWall>(parameters = UserWallParams(userSid, it.twilioAccessToken)) }

    /**
     * Each read builds a new request; if the response has no invitation, it fails with
     * NoCurrentInvitationException, and no retry is applied.
     */
    val currentInvitation: Single<Invitation>
        get() = lanvarioApi.getCurrentInvitation()
            .map(currentInvitationUnwrapper)

    private fun authenticate(userCredentials: UserCredentials): Single<AuthTokenResponse> {
        // The when is exhaustive over the credential kinds; only the invitation response needs
        // converting to an AuthTokenResponse.
        return when (userCredentials) {
            is UserCredentials.RefreshToken ->
                authApi.authWithRefreshToken(userCredentials.refreshToken, appSid)

            is UserCredentials.IdToken ->
                authApi.authWithIdToken(userCredentials.idToken, appSid, serviceUrl)

            is UserCredentials.AppSecret ->
                authApi.authWithExternalUserId(
                    userCredentials.externalUserId,
                    appSid,
                    userCredentials.appSecret,
                    serviceUrl
                )

            is UserCredentials.Invitation ->
                authApi.authWithInvitation(
                    userCredentials.invitationCode,
                    appSid,
                    serviceUrl
                ).map(invitationResponseToAuthToken)
        }
            .doOnSuccess {
                // Persisting on every successful auth is what lets
                // authenticateAndLoginAfterRestart find a refresh token later.
                authPersister.persist(it)
                Log.d(TAG, "Validated auth token... logged in as user: ${it.lanvarioUserId}, company: ${it.lanvarioCompanyId}")
            }
            .doOnError {
                Log.e(TAG, "Error authenticating", it)
                if (it is HttpException) {
                    logHttpErrorResponse(it, TAG)
                }
            }
            .compose(RetryHttpRequest())
    }

    /**
     * The validator's return value is discarded by ignoreElement, so validation fails only if
     * validate throws or getApp fails after its retries.
     */
    private fun validateAppId(): Completable =
        lanvarioApi.getApp(appSid)
            .doOnSuccess { Log.d(TAG, "Got app with id ${it.app?.sid}") }
            .doOnError {
                Log.d(TAG, "Error getting app by id: $appSid", it)
                if (it is HttpException) logHttpErrorResponse(it, TAG)
            }
            .compose(RetryHttpRequest())
            .map { resp ->
                appValidator.validate(resp.app)
            }
            .ignoreElement()
            .doOnComplete { Log.d(TAG, "App validated") }

    private fun updateDevice(device: Device): Single<UpdateDeviceResponse> =
        lanvarioApi.updateDevice(device)
            .doOnSuccess { response ->
                response.device?.let {
                    // The device subject is fed before the login chain reads the sid; a response
                    // without a device publishes nothing here and then fails login.
                    _device.onNext(it)
                }
                Log.d(TAG, "Device data updated for device ${response.device?.sid}")
            }
            .doOnError {
                Log.e(TAG, "Error saving device data", it)
                if (it is HttpException) {
                    logHttpErrorResponse(it, TAG)
                }
            }
            .compose(RetryHttpRequest())

    // Merges the stored user with the given one and identifies the result on the given device
    private fun identifyUser(userSid: String, deviceSid: String, user: User?): Single<IdentifyUserResponse> =
        lanvarioApi.getUser(userSid)
            .doOnSuccess {
                Log.d(TAG, "Got user $userSid")
            }
            .doOnError {
                Log.d(TAG, "Error getting user $userSid", it)
                if (it is HttpException) {
                    logHttpErrorResponse(it, TAG)
                }
            }
            .compose(RetryHttpRequest())
            .map { response ->
                response.user
                    ?.plus(user)
                    ?: throw IllegalStateException("User should already exist after authentication succeeds")
            }
            .flatMap {
                // Only isExpert, email, name, avatarUrl and phone of the merged user are sent with
                // the identify request.
                lanvarioApi.identifyUser(
                    userSid,
                    deviceSid,
                    it.isExpert,
                    it.email,
                    it.name,
                    it.avatarUrl,
                    it.phone)
                    .doOnSuccess {
                        Log.d(TAG, "Identified user $userSid")
                    }
                    .doOnError {
                        Log.d(TAG, "Error identifying user $userSid", it)
                        if (it is HttpException) {
                            logHttpErrorResponse(it, TAG)
                        }
                    }
                    .compose(RetryHttpRequest())
            }

    /**
     * Touches only the user subject and the stored tokens; device, room setup state, components
     * and any ROOM scope stay as they are.
     */
    fun logout() {
        _currentUser.onNext(CurrentUser.LoggedOut)
        authPersister.clearTokens()
    }

    fun joinRoom(roomSid: String): Single<LanvarioRoomCredentials> {
        // firstOrError takes the current value of the user subject, which always has one, so this
        // step fails only with the NotLoggedInException below.
        return currentUser
            .firstOrError()
            .flatMap {
                if (it is CurrentUser.LoggedIn) {
                    Single.just(it.user)
                } else {
                    Single.error<User>(NotLoggedInException("Can't join room before user has logged in"))
                }
            }
            .flatMap {
                // The token is requested for the logged-in user's own sid.
                createRoomToken(roomSid, it.sid)
            }
    }

    /**
     * Creates a room for the current user and then fetches that user's token for it; a null
     * referenceId is sent as an empty string.
     */
    fun createRoom(preferredCodec: VideoCodec = VideoCodec.VP8, referenceId: String? = null): Single<LanvarioRoomCredentials> {
        return currentUser
            .firstOrError()
            .flatMap {
                if (it is CurrentUser.LoggedIn) {
                    Single.just(it.user)
                } else {
                    Single.error<User>(NotLoggedInException("Can't create room before user has logged in"))
                }
            }
            .flatMap {
                // The retry transformer wraps only room creation, so a failing token request later
                // does not repeat the creation.
                lanvarioApi.createRoom(
                    createdByUserSid = it.sid,
                    preferredCodec = preferredCodec,
                    referenceId = referenceId ?: ""
                )
                    .doOnSuccess {
                        Log.d(TAG, "Created room ${it.room?.sid}")
                    }
                    .doOnError {
                        Log.e(TAG, "Error creating room", it)
                        if (it is HttpException) logHttpErrorResponse(it, TAG)
                    }
                    .compose(RetryHttpRequest())
                    .map(roomExtractor)
                    .flatMap(roomTokenMapper(this, it))
            }
    }

    /**
     * Internal so that createRoom, through roomTokenMapper, and the room entry calls share one
     * token path; a response without credentials fails with IllegalStateException.
     */
    internal fun createRoomToken(roomSid: String, currentUserSid: String): Single<LanvarioRoomCredentials> =
        lanvarioApi.createRoomToken(roomSid, currentUserSid)
            .doOnSuccess { Log.d(TAG, "Created room token for ${it.lanvarioRoomCredentials?.roomSid}") }
            .doOnError {
                Log.e(TAG, "Error creating room token", it)
                if (it is HttpException) logHttpErrorResponse(it, TAG)
            }
            .compose(RetryHttpRequest())
            .map(roomCredentialsExtractor)

    /**
     * Same flow as joinRoom, and the path openIncomingCallRoom uses.
     */
    fun openRoom(roomSid: String): Single<LanvarioRoomCredentials> {
        return currentUser
            .firstOrError()
            .flatMap {
                if (it is CurrentUser.LoggedIn) {
                    Single.just(it.user)
                } else {
                    Single.error<User>(NotLoggedInException("Can't open room before user has logged in"))
                }
            }
            .flatMap {
                createRoomToken(roomSid, it.sid)
            }
    }

    /**
     * Returns an existing ROOM scope unchanged and ignores the given credentials; for example,
     * after a scope was made for room A, a call with room B's credentials still returns the scope
     * holding A's sid and token.
     */
    fun getOrCreateRoomScope(lanvarioRoomCredentials: LanvarioRoomCredentials): Scope = getKoin().run {
        getScopeOrNull(pro.lanvario.sdk.internal.di.Scope.ROOM.name) ?:
                createScope(pro.lanvario.sdk.internal.di.Scope.ROOM.name, pro.lanvario.sdk.internal.di.Scope.ROOM).also {
                    // Only a newly created scope gets the room sid and access token declared;
                    // override allows replacing any definitions already declared under these
                    // qualifiers.
                    it.declare(lanvarioRoomCredentials.roomSid, StringValue.ROOM_SID, override = true)
                    it.declare(lanvarioRoomCredentials.token, StringValue.TWILIO_ACCESS_TOKEN, override = true)
                }
    }

    /**
     * The ROOM scope of the incoming call's room, opened while the call rings so that the room
     * screen can show it; answering there joins the room in the same scope.
     */
    fun openIncomingCallRoom(incomingCallInfo: IncomingCallInfo): Single<Scope> =
        openRoom(incomingCallInfo.roomSid)
            .observeOn(AndroidSchedulers.mainThread())
            .map(::getOrCreateRoomScope)
            .doOnSuccess { it.get<RoomController>().setLocalParticipantSessionConfig(SessionConfig.LOCAL_CUSTOMER) }

    /**
     * New subscribers get the latest session state immediately, starting with LoggedOut.
     */
    val currentUser: Observable<CurrentUser>
        get() = _currentUser

    val device: Observable<Device>
        get() = _device

    val roomSetupState: Observable<RoomSetupState>
        get() = _isRoomSetup

    /**
     * The only writer of the setup state; publishing Setup releases any roomScope or
     * roomController request that is waiting.
     */
    fun updateRoomSetupState(state: RoomSetupState) = _isRoomSetup.onNext(state)

    /**
     * The ROOM scope of the session once its setup is done; LanvarioImpl creates the scope before
     * it publishes Setup.
     */
    val roomScope: Single<Scope>
        get() = roomSetupState
            .filter { it is RoomSetupState.Setup }
            .firstOrError()
            .map { getKoin().getScope(pro.lanvario.sdk.internal.di.Scope.ROOM.name) }

    /**
     * Waits exactly like roomScope, then resolves the RoomController from that scope.
     */
    val roomController: Single<RoomController>
        get() = roomScope.map { it.get<RoomController>() }

    /**
     * By default only callControls is on; video, remoteLanvario and tutorial are off, and
     * startingTutorialId is empty.
     */
    private val _activeComponents: BehaviorSubject<RoomComponents> =
        BehaviorSubject.createDefault(RoomComponents(callControls = true))

    val activeComponents: Observable<RoomComponents>
        get() = _activeComponents

    val activeComponentsValue: RoomComponents?
        get() = _activeComponents.value

    fun updateActiveComponents(update: (RoomComponents) -> RoomComponents) {
        // The !! cannot fail, because the subject starts with a default and RxJava does not allow
        // emitting null; the lambda gets the current value and its result replaces it.
        _activeComponents.onNext(update(_activeComponents.value!!))
    }

    private val _showCameraView = BehaviorSubject.createDefault(true)
    /**
     * Repeated values are dropped; for example, pushing true, true, false emits true and then
     * false.
     */
    val showCameraView: Observable<Boolean>
        get() = _showCameraView.distinctUntilChanged()

    fun updateShowCameraView(cameraOn: Boolean) {
        _showCameraView.onNext(cameraOn)
    }

    /**
     * autoConnect subscribes to this subject only when orientationValue gets its first subscriber,
     * so orientations pushed before that are lost.
     */
    private val orientationUpdate = PublishSubject.create<Orientation>()
    /**
     * Only a changed orientation that then holds for 500 ms is emitted. The latest one is replayed
     * to later subscribers.
     */
    val orientationValue: Observable<Orientation> =
        orientationUpdate
            .distinctUntilChanged()
            .debounce(500, TimeUnit.MILLISECONDS)
            .replay(1)
            .autoConnect()

    /**
     * Rapid changes collapse; for example, LANDSCAPE followed by PORTRAIT 200 ms later emits only
     * PORTRAIT, 500 ms after the last change.
     */
    fun updateOrientationValue(orientation: Orientation) {
        orientationUpdate.onNext(orientation)
    }
}

/**
 * An invitation code the backend refuses (a 4xx answer) is an invalid invitation.
 */
private val invitationCodeErrorHandler = Function<Throwable, SingleSource<AuthTokenResponse>> {
    // For example, a 404 becomes InvitationInvalidException, while a 500 or a non-HTTP error
    // passes through unchanged.
    Single.error(if (it is HttpException && it.code() in 400..499) InvitationInvalidException() else it)
}

private val invitationResponseToAuthToken = Function<GrantTokenFromInvitationResponse, AuthTokenResponse> {
    it.toAuthTokenResponse()
}

private val identifyResponseToUser = Function<IdentifyUserResponse, User> {
    // Fails the login chain when the identify response has no user.
    it.user ?: throw IllegalStateException("IdentifyUser returned no user")
}

private val currentInvitationUnwrapper = Function<GetCurrentInvitationResponse, Invitation> {
    // A missing invitation is reported as its own exception type, so callers can tell it apart
    // from request errors.
    it.invitation ?: throw NoCurrentInvitationException()
}

private val roomExtractor = Function<CreateRoomResponse, Room> {
    // Fails room creation before any token is requested.
    it.room ?: throw IllegalStateException("CreateRoom returned no room")
}

private val roomCredentialsExtractor = Function<CreateRoomTokenResponse, LanvarioRoomCredentials> {
    it.lanvarioRoomCredentials ?: throw IllegalStateException("CreateRoomToken returned no credentials")
}

/**
 * Asks for the given user's token to the room that was just created.
 */
private fun roomTokenMapper(sessionController: SessionController, user: User) =
    Function<Room, SingleSource<LanvarioRoomCredentials>> {
        // Uses the sid of the room just created and the user captured when the mapper was built.
        sessionController.createRoomToken(it.sid, user.sid)
    }
