/*
 * Turns the room's call status stream into view state for the call controls, and forwards button
 * presses to the room, session and telecom controllers. Each call status is combined with the
 * latest active components and local session config to build a UiState. The status, together with
 * the user's own request and the camera view flag, also decides whether the call UI shows.
 * Speaker, picture-in-picture, dialog and back-to-call events live in subjects that the view model
 * writes and the UI reads. Inviting a participant watches the remote user list for the invitee's
 * status and turns outcomes into dialogs whose dismiss callbacks exit the room or report an error.
 */
package pro.lanvario.sdk.internal.ui

import android.os.Bundle
import android.text.format.DateUtils
import androidx.lifecycle.ViewModel
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import pro.lanvario.commons.model.proto.User
import pro.lanvario.sdk.internal.ParticipantRequestInternal
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.SavedStateAware
import pro.lanvario.sdk.internal.SessionConfig
import pro.lanvario.sdk.internal.SessionController
import pro.lanvario.sdk.internal.LanvarioException
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.MILLIS_PER_SECOND
import pro.lanvario.sdk.internal.model.InviteRemoteUserResult
import pro.lanvario.sdk.internal.model.RemoteCallStatus
import pro.lanvario.sdk.internal.model.RemoteUser
import pro.lanvario.sdk.internal.model.RemoteUserStatus
import pro.lanvario.sdk.internal.model.RoomComponents
import pro.lanvario.sdk.internal.model.shouldShowCamera
import pro.lanvario.sdk.internal.model.switchedCamera
import pro.lanvario.sdk.internal.telecom.LanvarioCallAudioState
import pro.lanvario.sdk.internal.telecom.LanvarioDisconnectCause
import pro.lanvario.sdk.internal.util.Orientation

internal class CallControlViewModel : ViewModel(),
    LanvarioKoinComponent {

    /**
     * What the participant pill shows. An avatar URL wins over a name initial, and Default is left
     * only when both are missing; see pillButtonState.
     */
    sealed class PillButtonState {
        object Default : PillButtonState()
        data class ParticipantInitial(val initial: String) : PillButtonState()
        data class ParticipantAvatar(val avatarUrl: String, val initial: String?) : PillButtonState()
    }

    /**
     * Chosen in buttonLayout. The first three follow the call status, and the two ONSITE values
     * apply only when the status is NotConnected.
     */
    enum class ButtonLayout {
        INCOMING_CALL,
        CALLING,
        IN_CALL,
        ONSITE_PRO,
        ONSITE_CUSTOMER
    }

    /**
     * Payload for a dialog sent through dialogData; onDismiss is what the UI runs when the dialog
     * closes. Every instance built in this class leaves message null.
     */
    sealed class DialogData(
        val message: String? = null,
        val onDismiss: (() -> Unit)? = null
    ) {
        class RemoteUserNotFound(
            message: String? = null,
            onDismiss: (() -> Unit)? = null
        ) : DialogData(message, onDismiss)

        class InvitationRejected(
            message: String? = null,
            onDismiss: (() -> Unit)? = null
        ) : DialogData(message, onDismiss)

        class InvitationTimedOut(
            message: String? = null,
            onDismiss: (() -> Unit)? = null
        ) : DialogData(message, onDismiss)

        /**
         * Takes no message, so its message is always null.
         */
        class UnknownError(
            onDismiss: (() -> Unit)? = null
        ) : DialogData(onDismiss = onDismiss)
    }

    /**
     * Built by uiState. As a data class it compares by value, as do the PillButtonState cases,
     * which lets distinctUntilChanged drop repeated states.
     */
    data class UiState(
        val remoteCallStatus: RemoteCallStatus,
        val pillButtonState: PillButtonState,
        val avatarName: String,
        val buttonLayout: ButtonLayout,
        val videoOnly: Boolean,
        val switchCameraButtonVisible: Boolean
    )

    /**
     * Looking up the ROOM scope while the view model is built requires that scope to have been
     * created first.
     */
    private val roomScope = getKoin().getScope(Scope.ROOM.name)
    private val roomController: RoomController = roomScope.get()
    private val sessionController: SessionController = getKoin().get()

    /**
     * Read only for the NotConnected case in pillButtonState and avatarName, taking one item each
     * time.
     */
    private val localParticipant: Observable<User> =
        roomController.localParticipant

    /**
     * The single status stream that drives remoteCallDuration, uiState and showCallUi.
     */
    private val remoteCallStatus: Observable<RemoteCallStatus> =
        roomController.remoteCallStatus

    /**
     * Counts the seconds from the moment the call is first connected, e.g. "01:05".
     */
    val remoteCallDuration: Observable<String> = remoteCallStatus
        .filter { it is RemoteCallStatus.Connected }
        .take(1)
        .map { System.currentTimeMillis() }
        .switchMap { startTime ->
            Observable.interval(0, 1, TimeUnit.SECONDS)
                .map { DateUtils.formatElapsedTime((System.currentTimeMillis() - startTime) / MILLIS_PER_SECOND) }
        }
        .distinctUntilChanged()

    /**
     * Emits only when the call status changes. Statuses that arrive before activeComponents and
     * the session config have emitted once are dropped, and a change in them alone triggers
     * nothing.
     */
    val uiState: Observable<UiState> = remoteCallStatus
        .withLatestFrom(sessionController.activeComponents, roomController.localParticipantSessionConfig)
        .flatMapSingle {
            // zip waits for all four Singles. Only the NotConnected case, which reads
            // localParticipant, can wait or fail: firstOrError fails with NoSuchElementException
            // if that stream completes empty, and the error then ends uiState. The triple holds
            // the status, active components and session config in that order.
            Singles.zip(
                Single.just(it.first),
                pillButtonState(it.first),
                avatarName(it.first),
                buttonLayout(it.first, it.second)
            ) { status, pillButton, name, layout ->
                UiState(status, pillButton, name, layout, videoOnly(it.third), switchCameraButtonVisible(it.second))
            }
        }
        .doOnNext {
            // Leaving the call clears any earlier request to show the call UI, which feeds into
            // showCallUi. This reset happens only while something subscribes to uiState.
            if (it.remoteCallStatus is RemoteCallStatus.NotConnected) {
                userRequestedCallUi.onNext(false)
            }
        }
        .distinctUntilChanged()

    /**
     * The user's own request to see the call UI, written by onShowCallUi. The doOnNext above reads
     * it only when a status arrives, which is after construction has finished.
     */
    private val userRequestedCallUi = BehaviorSubject.createDefault(false)

    /**
     * A PublishSubject keeps nothing, so a dialog sent while nobody subscribes to dialogData is
     * lost.
     */
    private val _dialogData: PublishSubject<DialogData> = PublishSubject.create()

    val dialogData: Observable<DialogData>
        get() = _dialogData

    /**
     * Recomputed on each status or user request, but only after showCameraView has emitted once,
     * and a change in showCameraView alone triggers nothing. Example: Connected with no request
     * and the camera view shown gives false. The same with the camera view hidden gives true. A
     * user request gives true in any status.
     */
    val showCallUi =
        Observables.combineLatest(remoteCallStatus, userRequestedCallUi)
            .withLatestFrom(
                sessionController.showCameraView
            ) { (status, userRequested), showCameraView ->
                userRequested || (status !is RemoteCallStatus.NotConnected && !showCameraView)
            }
            .distinctUntilChanged()

    /**
     * NotConnected shows the local participant, and every other status shows the remote user it
     * carries.
     */
    private fun pillButtonState(remoteCallStatus: RemoteCallStatus): Single<PillButtonState> {
        return when (remoteCallStatus) {
            is RemoteCallStatus.NotConnected -> localParticipant.firstOrError()
            is RemoteCallStatus.IncomingCall -> Single.just(remoteCallStatus.remoteUser)
            is RemoteCallStatus.Calling -> Single.just(remoteCallStatus.remoteUser)
            is RemoteCallStatus.Connecting -> Single.just(remoteCallStatus.remoteUser)
            is RemoteCallStatus.Connected -> Single.just(remoteCallStatus.remoteUser)
            is RemoteCallStatus.Disconnecting -> Single.just(remoteCallStatus.remoteUser)
        }.map { user ->
            val initial = user.name.firstOrNull()?.toString()
            // Example: an avatar URL and the name "Ana" give ParticipantAvatar(url, "A"). No
            // avatar and "Ana" give ParticipantInitial("A"). No avatar and an empty name give
            // Default.
            when {
                user.avatarUrl.isNotEmpty() -> PillButtonState.ParticipantAvatar(user.avatarUrl, initial)
                initial != null -> PillButtonState.ParticipantInitial(initial)
                else -> PillButtonState.Default
            }
        }
    }

    /**
     * Picks the user the same way as pillButtonState and keeps only the name.
     */
    private fun avatarName(remoteCallStatus: RemoteCallStatus): Single<String> {
        return when (remoteCallStatus) {
            is RemoteCallStatus.NotConnected -> localParticipant.firstOrError()
            is RemoteCallStatus.IncomingCall -> Single.just(remoteCallStatus.remoteUser)
            is RemoteCallStatus.Calling -> Single.just(remoteCallStatus.remoteUser)
            is RemoteCallStatus.Connecting -> Single.just(remoteCallStatus.remoteUser)
            is RemoteCallStatus.Connected -> Single.just(remoteCallStatus.remoteUser)
            is RemoteCallStatus.Disconnecting -> Single.just(remoteCallStatus.remoteUser)
        }.map { it.name }
    }

    /**
     * Wrapped in a Single so it fits the zip in uiState; the value is computed at once.
     */
    private fun buttonLayout(
        remoteCallStatus: RemoteCallStatus,
        activeComponents: RoomComponents
    ): Single<ButtonLayout> {
        return Single.just(
            when {
                remoteCallStatus is RemoteCallStatus.IncomingCall -> ButtonLayout.INCOMING_CALL
                remoteCallStatus is RemoteCallStatus.Calling -> ButtonLayout.CALLING
                remoteCallStatus is RemoteCallStatus.Connecting -> ButtonLayout.CALLING
                remoteCallStatus is RemoteCallStatus.Connected -> ButtonLayout.IN_CALL
                remoteCallStatus is RemoteCallStatus.Disconnecting -> ButtonLayout.IN_CALL
                // Reached only for NotConnected. A tutorial among the active components selects
                // the customer layout, and anything else selects the pro layout.
                activeComponents.tutorial -> ButtonLayout.ONSITE_CUSTOMER
                else -> ButtonLayout.ONSITE_PRO
            }
        )
    }

    /**
     * A session whose audio track is disabled is video only.
     */
    private fun videoOnly(sessionConfig: SessionConfig): Boolean =
        sessionConfig.audioTrack.status == SessionConfig.Track.Status.DISABLED

    /**
     * The camera can be switched while it is shown, except during a tutorial, which needs the
     * world camera.
     */
    private fun switchCameraButtonVisible(activeComponents: RoomComponents): Boolean =
        activeComponents.shouldShowCamera() && !activeComponents.tutorial

    /**
     * Starts on; a change is handed to telecom as the call's audio route.
     */
    private val _speakerStatus = BehaviorSubject.createDefault(true)

    /**
     * switchMap follows the latest remote controller and drops the stream of the one it replaced.
     */
    val microphoneStatus =
        roomController.remoteLanvarioController
            .switchMap { it.microphoneActive }

    val cameraStatus =
        roomController.remoteLanvarioController
            .switchMap { it.cameraStatus }

    val speakerStatus: Observable<Boolean>
        get() = _speakerStatus

    val streemshotRequest = roomController.streemshotRequest

    val orientationValue = sessionController.orientationValue

    /**
     * Whether the remote participant's microphone is on.
     */
    val remoteMicrophoneStatus: Observable<Boolean> =
        roomController.remoteLanvarioController
            .switchMap { it.remoteAudioTrackEnabled }

    private val _backToCallRequest: PublishSubject<Unit> = PublishSubject.create()
    /**
     * Emits when the back-to-call button is pressed in any status other than an incoming call.
     */
    val backToCallRequest: Observable<Unit>
        get() = _backToCallRequest

    /**
     * Starts false, so the call UI shows before any picture-in-picture callback arrives.
     */
    private val inSystemPip: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    /**
     * Example: entering picture-in-picture pushes true into inSystemPip, so uiVisible emits false.
     */
    val uiVisible: Observable<Boolean> = inSystemPip.map { !it }

    fun onSystemPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        inSystemPip.onNext(isInPictureInPictureMode)
    }

    fun onSwitchCameraPressed() {
        // The camera change is a transform of the active components. uiState sees it only with the
        // next call status, because it reads components through withLatestFrom.
        sessionController.updateActiveComponents { it.switchedCamera() }
    }

    /**
     * The back-to-call button answers an incoming call; otherwise it asks to return to the video.
     */
    fun onBackToCallPressed(remoteCallStatus: RemoteCallStatus?) {
        // For an incoming call the press answers it through telecom and sends no back-to-call
        // event. Null and every other status send the event.
        if (remoteCallStatus is RemoteCallStatus.IncomingCall) {
            roomController.telecomController.answerIncomingCall(remoteCallStatus.incomingCallInfo)
        } else {
            _backToCallRequest.onNext(Unit)
        }
    }

    fun updateSpeakerStatus(speakerOn: Boolean) {
        // Example: passing false makes speakerStatus emit false and routes audio to the earpiece.
        _speakerStatus.onNext(speakerOn)
        roomController.telecomController.setCallAudioState(if (speakerOn) LanvarioCallAudioState.Speaker else LanvarioCallAudioState.Earpiece)
    }

    fun updateMicrophoneStatus(micOn: Boolean, remoteCallStatus: RemoteCallStatus) {
        roomController.updateMicrophoneStatus(micOn, remoteCallStatus)
    }

    fun updateCameraStatus(cameraOn: Boolean) {
        roomController.updateCameraStatus(cameraOn)
    }

    fun onException(e: Throwable) {
        // Hands the error to the room controller, the same path the dialog dismiss callbacks below
        // use.
        roomController.onException(e)
    }

    /**
     * An incoming call is rejected and a call still ringing out is canceled; any other exit is
     * ended by the local user.
     */
    fun onExitPressed(remoteCallStatus: RemoteCallStatus?) {
        // Example: a null status falls to the else branch and ends the call as EndedByLocal.
        when (remoteCallStatus) {
            is RemoteCallStatus.IncomingCall -> {
                // Telecom rejects the call first, and then the room is left with the Rejected
                // cause.
                roomController.telecomController.rejectIncomingCall(remoteCallStatus.incomingCallInfo)
                roomController.exitRoom(disconnectCause = LanvarioDisconnectCause.Rejected)
            }
            is RemoteCallStatus.Calling -> roomController.exitRoom(disconnectCause = LanvarioDisconnectCause.Canceled)
            else -> roomController.exitRoom(disconnectCause = LanvarioDisconnectCause.EndedByLocal)
        }
    }

    fun onHelpPressed() {
        roomController.getHelp()
    }

    fun onShowCallUi(show: Boolean) {
        // Sets the request read by showCallUi; uiState resets it to false once the call is
        // NotConnected.
        userRequestedCallUi.onNext(show)
    }

    /**
     * For a user already in the room this completes at once, and for an unknown user it completes
     * after sending a RemoteUserNotFound dialog. For an invited user it completes once
     * invitationStatus succeeds, for example when the invitee goes through CALLING, CALLING and
     * then REJECTED, which yields REJECTED. If invitationStatus fails, the not-found dialog is
     * sent and the error still reaches the subscriber, because doOnError does not swallow it.
     */
    fun inviteParticipant(participantRequest: ParticipantRequestInternal): Completable {
        return roomController
            .inviteParticipant(participantRequest)
            .flatMapCompletable { result ->
                when (result) {
                    is InviteRemoteUserResult.Invited -> invitationStatus(result.invitation.toUserSid)
                        .doOnSuccess { onInvitationCompleted(it) }
                        .doOnError { onRemoteUserNotFound() }
                        .ignoreElement()
                    is InviteRemoteUserResult.AlreadyInRoom -> Completable.complete()
                    is InviteRemoteUserResult.UserNotFound -> Completable.fromAction { onRemoteUserNotFound() }
                }
            }
    }

    // Waits until the invited remote user shows up and leaves its initial status
    private fun invitationStatus(remoteUserSid: String): Single<RemoteUser> {
        // Completes on the first non-CALLING status of the invited user, taken from each list
        // that contains it.
        return roomController.remoteLanvarioController
            .switchMap { it.getRemoteUsers() }
            .filter { users -> users.any { it.remoteUserSid == remoteUserSid } }
            .map { users -> users.first { it.remoteUserSid == remoteUserSid } }
            .skipWhile { it.remoteUserStatus == RemoteUserStatus.CALLING }
            .firstOrError()
    }

    /**
     * The dialog reports the error only when dismissed, through roomController.onException.
     */
    private fun onRemoteUserNotFound() {
        _dialogData.onNext(
            DialogData.RemoteUserNotFound(
                onDismiss = { roomController.onException(LanvarioException("The remote user was not found.")) }
            )
        )
    }

    /**
     * REJECTED, TIMED_OUT and statuses without a branch of their own produce a dialog. CANCELED,
     * CONNECTING and CONNECTED leave the UI unchanged.
     */
    private fun onInvitationCompleted(remoteUser: RemoteUser) {
        when (remoteUser.remoteUserStatus) {
            RemoteUserStatus.CANCELED -> {
            }
            RemoteUserStatus.REJECTED -> {
                // Dismissing exits the room with the Rejected cause.
                _dialogData.onNext(
                    DialogData.InvitationRejected(
                        onDismiss = { roomController.exitRoom("lanvario:room:exit", LanvarioDisconnectCause.Rejected) }
                    )
                )
            }
            RemoteUserStatus.TIMED_OUT -> {
                // Dismissing exits the room with the Missed cause, using the same exit string as
                // the rejected case.
                _dialogData.onNext(
                    DialogData.InvitationTimedOut(
                        onDismiss = { roomController.exitRoom("lanvario:room:exit", LanvarioDisconnectCause.Missed) }
                    )
                )
            }
            RemoteUserStatus.CONNECTING -> {
                // Do nothing
            }
            // CALLING never reaches this point because invitationStatus skips it, so every other
            // status lands in the unknown-error branch.
            RemoteUserStatus.CONNECTED -> {
                // Do nothing
            }
            else -> {
                // The reported message includes the invitee's sid.
                _dialogData.onNext(
                    DialogData.UnknownError(
                        onDismiss = {
                            roomController.onException(
                                LanvarioException("There was an unknown error trying to invite a remote user with sid: ${remoteUser.remoteUserSid}")
                            )
                        }
                    )
                )
            }
        }
    }

    fun updateOrientationValue(orientation: Orientation) {
        sessionController.updateOrientationValue(orientation)
    }

    /**
     * Builds the view model for SavedStateAware. Neither args nor savedState is read, so each
     * instance starts from its defaults: speaker on, not in picture-in-picture and no user request
     * for the call UI.
     */
    companion object : SavedStateAware.Factory<CallControlViewModel> {
        private val TAG = CallControlViewModel::class.java.simpleName

        override fun fromArgsAndSavedState(
            args: Bundle?,
            savedState: Bundle?
        ): CallControlViewModel {
            return CallControlViewModel()
        }
    }
}
