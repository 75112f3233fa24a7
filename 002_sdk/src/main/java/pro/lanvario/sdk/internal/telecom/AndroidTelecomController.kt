package pro.lanvario.sdk.internal.telecom

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import androidx.annotation.RequiresApi
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * Id of the self-managed PhoneAccount; the same id always names the same account, so registering
 * it again only updates it.
 */
private const val PHONE_ACCOUNT_ID = "lanvario"

/**
 * TelecomController over Android Telecom. Calls go through a self-managed PhoneAccount whose
 * connections [LanvarioConnectionService] creates; the service reports back through callResult,
 * raiseConnectionEvent and emitCallAudioState, and applies lanvarioCallEvents to its connection.
 */
@RequiresApi(Build.VERSION_CODES.O)
class AndroidTelecomController(
        val context: Context
) : TelecomController {

    private val TAG = javaClass.simpleName

    private val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

    private val phoneAccountHandle = PhoneAccountHandle(
            ComponentName(context, LanvarioConnectionService::class.java),
            PHONE_ACCOUNT_ID
    )

    init {
        // Self-managed: the SDK shows its own call UI, and the account is labelled with the host
        // app's name.
        telecomManager.registerPhoneAccount(
                PhoneAccount.builder(phoneAccountHandle, context.applicationInfo.loadLabel(context.packageManager))
                        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                        .build()
        )
    }

    /**
     * Result of the outgoing connection, set by LanvarioConnectionService. Not replayed: only the
     * placeCall that is waiting receives it.
     */
    val callResult: PublishSubject<OutgoingCallResult> = PublishSubject.create()

    private val _connectionEvents = PublishSubject.create<ConnectionEvent>()
    override val connectionEvents: Observable<ConnectionEvent> = _connectionEvents

    /**
     * Requests for the current connection, applied by LanvarioConnectionService.
     */
    private val _lanvarioCallEvents = PublishSubject.create<LanvarioCallEvent>()
    val lanvarioCallEvents: Observable<LanvarioCallEvent> = _lanvarioCallEvents

    /**
     * The route the connection reports; a new subscriber starts from the latest one.
     */
    private val _callAudioState = BehaviorSubject.create<LanvarioCallAudioState>()
    override val callAudioState: Observable<LanvarioCallAudioState> = _callAudioState

    /**
     * Subscribes to callResult before the call is placed, so a result that Telecom reports at once
     * is not missed.
     */
    override fun placeCall(remoteUserId: String): Single<OutgoingCallResult> =
            callResult
                    .mergeWith(Completable.fromAction {
                        Log.d(TAG, "placeCall")
                        telecomManager.placeCall(
                                Uri.fromParts(PhoneAccount.SCHEME_SIP, remoteUserId, null),
                                Bundle().apply {
                                    putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle)
                                    putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, Bundle())
                                }
                        )
                    })
                    .firstOrError()

    /**
     * The extras reach LanvarioConnectionService in the ConnectionRequest; its connection reads the
     * same keys back into an IncomingCallInfo.
     */
    override fun addNewIncomingCall(
            fromUserSid: String,
            fromUserName: String,
            fromUserAvatarUrl: String,
            roomSid: String,
            roomInvitationSid: String
    ) {
        Log.d(TAG, "addNewIncomingCall")
        telecomManager.addNewIncomingCall(phoneAccountHandle, Bundle().apply {
            putString("from_user_sid", fromUserSid)
            putString("from_user_name", fromUserName)
            putString("from_user_avatar_url", fromUserAvatarUrl)
            putString("room_sid", roomSid)
            putString("room_invitation_sid", roomInvitationSid)
        })
    }

    override fun answerIncomingCall(incomingCallInfo: IncomingCallInfo) {
        Log.d(TAG, "answerIncomingCall: answeredFrom=${incomingCallInfo.answeredFrom}")
        // Answer and reject both clear the incoming call notification before the event goes out.
        NotificationHelper.dismissIncomingCallNotification(context)
        _connectionEvents.onNext(ConnectionEvent.IncomingCallAnswered(incomingCallInfo))
    }

    override fun rejectIncomingCall(incomingCallInfo: IncomingCallInfo) {
        Log.d(TAG, "rejectIncomingCall")
        NotificationHelper.dismissIncomingCallNotification(context)
        // The ringing connection ends as rejected, whether the system UI or the notification
        // rejected it.
        _lanvarioCallEvents.onNext(LanvarioCallEvent.CallEnded(LanvarioDisconnectCause.Rejected))
        _connectionEvents.onNext(ConnectionEvent.IncomingCallRejected(incomingCallInfo))
    }

    override fun setActive() {
        _lanvarioCallEvents.onNext(LanvarioCallEvent.CallActive)
    }

    override fun setDisconnected(lanvarioDisconnectCause: LanvarioDisconnectCause) {
        _lanvarioCallEvents.onNext(LanvarioCallEvent.CallEnded(lanvarioDisconnectCause))
    }

    /**
     * Asks the connection for the route; callAudioState changes once the connection reports it.
     */
    override fun setCallAudioState(lanvarioCallAudioState: LanvarioCallAudioState) {
        Log.d(TAG, "setCallAudioState: $lanvarioCallAudioState")
        _lanvarioCallEvents.onNext(LanvarioCallEvent.CallAudioStateChanged(lanvarioCallAudioState))
    }

    fun emitCallAudioState(lanvarioCallAudioState: LanvarioCallAudioState) {
        _callAudioState.onNext(lanvarioCallAudioState)
    }

    fun raiseConnectionEvent(connectionEvent: ConnectionEvent) {
        _connectionEvents.onNext(connectionEvent)
    }
}
