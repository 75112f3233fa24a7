/*
 * Connects Android's self-managed Telecom calls to the SDK's call controller. When the service is
 * created, it subscribes to the controller's call events and applies them to the one connection it
 * tracks: an ended call disconnects and destroys that connection, an active call marks it active,
 * and an audio change reroutes it. Telecom creates connections through the outgoing and incoming
 * callbacks. Each callback stores the new connection as the tracked one. An outgoing creation is
 * reported on the controller's callResult, and an incoming one gets its caller name, video state
 * and extras from the request. The nested connection turns show-UI, answer, reject and disconnect
 * into controller calls, using caller and room data read from its extras.
 */
package pro.lanvario.sdk.internal.telecom

import android.app.Application
import android.os.Build
import android.os.Bundle
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.telecom.ConnectionEvent.CallDisconnected
import pro.lanvario.sdk.internal.telecom.ConnectionEvent.ConnectionError

@RequiresApi(Build.VERSION_CODES.O)
class LanvarioConnectionService : ConnectionService(), LanvarioKoinComponent {

    val TAG: String? = LanvarioConnectionService::class.simpleName

    /**
     * Holds the connection most recently created by either creation callback. Call events act only
     * on this one, so events that arrive while it is null do nothing.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal var lanvarioConnection: LanvarioConnection? = null

    /**
     * Resolved from the Koin root scope while the service is being constructed, so the controller
     * must already be registered before Telecom binds this service.
     */
    private val telecomController: AndroidTelecomController =
        getKoin()._scopeRegistry.rootScope.get(AndroidTelecomController::class, null, null)

    /**
     * Kept so that onDestroy can dispose of the subscription made in onCreate.
     */
    private var lanvarioCallEventsDisposable: Disposable? = null

    override fun onCreate() {
        Log.d(TAG, "onCreate: subscribing to Lanvario call events")
        // Subscription errors are only logged. Under Rx rules, a stream stops after onError, so
        // later call events would no longer reach the connection.
        lanvarioCallEventsDisposable = telecomController.lanvarioCallEvents.subscribeBy(
            onError = { LanvarioLog.logError(TAG, "Error in LanvarioCallEvents subscription", it) },
            onNext = {
                Log.d(TAG, "Got LanvarioCallEvent $it")
                if (it is LanvarioCallEvent.CallEnded) {
                    lanvarioConnection?.apply {
                        Log.d(TAG, "Disconnecting connection")
                        // Gives Telecom the mapped end reason before destroy() releases the
                        // connection.
                        setDisconnected(it.lanvarioDisconnectCause.toDisconnectCause())
                        destroy()
                    }
                    // Cleared whether or not a connection existed, so later active or audio events
                    // do nothing until a new connection is created.
                    lanvarioConnection = null
                } else if (it is LanvarioCallEvent.CallActive) {
                    lanvarioConnection?.apply {
                        Log.d(TAG, "Setting connection to 'active' status")
                        setActive()
                    }
                } else if (it is LanvarioCallEvent.CallAudioStateChanged) {
                    lanvarioConnection?.apply {
                        Log.d(TAG, "Setting audioRoute to ${it.callAudioState}")
                        // Turns the SDK audio state back into the value the platform routing call
                        // expects.
                        setAudioRoute(it.callAudioState.toCallAudioState())
                    }
                }
            }
        )
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: unsubscribing from Lanvario call events")
        lanvarioCallEventsDisposable?.dispose()
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest
    ): Connection {
        val connection = LanvarioConnection()
        // Puts the request's account handle into the request extras under Telecom's phone-account
        // key before those extras are attached to the connection.
        val extras = request.extras.apply {
            putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, request.accountHandle)
        }
        connection.extras = request.extras
        this.lanvarioConnection = connection
        // The failure callback below emits OutgoingCallFailed instead, so whatever observes
        // callResult learns which way the request went.
        telecomController.callResult.onNext(OutgoingCallResult.OutgoingCallCreated)
        return connection
    }

    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        telecomController.callResult.onNext(OutgoingCallResult.OutgoingCallFailed)
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        Log.d(TAG, "onCreateIncomingConnection")
        // A connection is returned even for a null request, without a name, video state or extras,
        // and an IncomingCallException is raised for the controller to handle.
        val connection = LanvarioConnection().apply {
            if (request == null) {
                val errorMessage =
                    "Unable to create incoming connection - ConnectionRequest is null"
                telecomController.raiseConnectionEvent(ConnectionError(IncomingCallException(errorMessage)))
            } else {
                // The display name comes from the "from_user_name" extra, which is also one of the
                // keys that the connection later requires.
                setCallerDisplayName(
                    request.extras.getString("from_user_name"),
                    TelecomManager.PRESENTATION_ALLOWED
                )
                setVideoState(request.videoState)
                extras = request.extras
            }
        }
        // Replaces any earlier reference without disconnecting the earlier connection.
        lanvarioConnection = connection
        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        val errorMessage = "Failed to create incoming connection"
        // A failed incoming setup is reported through the same connection-error event that is used
        // when the request is null.
        telecomController.raiseConnectionEvent(ConnectionError(IncomingCallException(errorMessage)))
    }

    /**
     * Self-managed connection that forwards Telecom's user actions and audio changes to the
     * controller. Caller details are rebuilt from extras on each action.
     */
    class LanvarioConnection : Connection(), LanvarioKoinComponent {
        private val telecomController: AndroidTelecomController =
            getKoin()._scopeRegistry.rootScope.get(AndroidTelecomController::class, null, null)
        private val appContext: Application =
            getKoin()._scopeRegistry.rootScope.get(Application::class, null, null)
        private val TAG = LanvarioConnection::class.simpleName

        init {
            // Self-managed means the app supplies its own call UI, which is why
            // onShowIncomingCallUi posts a notification.
            connectionProperties = PROPERTY_SELF_MANAGED
        }

        // Builds the incoming call info from the connection extras and runs the action with it,
        // or raises a connection error if any required extra is missing.
        private fun invokeWithIncomingCallInfo(
            errorIfMissing: String,
            action: IncomingCallInfo.() -> Unit
        ) {
            // All five keys must be present before IncomingCallInfo is built. If any is absent,
            // the action is skipped and the given error message is raised.
            val requiredExtras = listOf(
                "from_user_sid",
                "from_user_name",
                "from_user_avatar_url",
                "room_sid",
                "room_invitation_sid"
            )
            fun Bundle.containsAll(keys: List<String> = requiredExtras): Boolean = keys.all { containsKey(it) }

            if (this.extras.containsAll()) {
                this.extras.run {
                    IncomingCallInfo(
                        callerSid = getString("from_user_sid")!!,
                        callerUserName = getString("from_user_name")!!,
                        callerAvatarUrl = getString("from_user_avatar_url")!!,
                        roomSid = getString("room_sid")!!,
                        roomInvitationSid = getString("room_invitation_sid")!!
                    )
                }.let {  info ->
                    info.action()
                }
            } else {
                telecomController.raiseConnectionEvent(ConnectionError(IncomingCallException(errorIfMissing)))
            }
        }

        /**
         * For a self-managed incoming call, Telecom asks the app to show its own UI. Here that UI
         * is a notification built from the incoming call info.
         */
        override fun onShowIncomingCallUi() {
            Log.d(TAG, "onShowIncomingCallUi")
            invokeWithIncomingCallInfo("Unable to show incoming call UI - required data is missing from Connection extras") {
                NotificationHelper(appContext, this).raiseIncomingCallNotification()
            }
        }

        override fun onCallAudioStateChanged(state: CallAudioState) {
            Log.d(TAG, "onCallAudioStateChanged: $state")
            // Audio changes reported by Telecom go to the controller as SDK audio states. The
            // service applies the controller's audio events back onto the route.
            telecomController.emitCallAudioState(LanvarioCallAudioState.fromCallAudioState(state))
        }

        override fun onHold() {
            super.onHold()
        }

        override fun onUnhold() {
            super.onUnhold()
        }

        override fun onAnswer(videoState: Int) {
            Log.d(TAG, "onAnswer")
            // The error text differs per callback, so a raised error shows which action lacked
            // data.
            invokeWithIncomingCallInfo("Unable to answer incoming call - required data is missing from Connection extras") {
                this@LanvarioConnection.run {
                    // copy still resolves to the IncomingCallInfo receiver because the connection
                    // has no copy member. The answer is tagged as coming from the system.
                    telecomController.answerIncomingCall(copy(answeredFrom = AnsweredFrom.SYSTEM))
                }
            }
        }

        override fun onReject() {
            Log.d(TAG, "onReject")
            invokeWithIncomingCallInfo("Unable to reject incoming call - required data is missing from Connection extras") {
                telecomController.rejectIncomingCall(this)
            }
        }

        override fun onDisconnect() {
            Log.d(TAG, "onDisconnect")
            // Disconnecting a connection that is still in STATE_NEW counts as rejecting the call.
            // In any other state, CallDisconnected is raised instead.
            if (state == STATE_NEW) {
                invokeWithIncomingCallInfo("Unable to disconnect incoming call - required data is missing from Connection extras") {
                    telecomController.rejectIncomingCall(this)
                }
            } else {
                telecomController.raiseConnectionEvent(CallDisconnected)
            }
        }
    }
}
