/*
 * Stands in for a platform telecom integration. Outgoing calls succeed at once, and incoming calls
 * are passed to NotificationHelper. Answering or rejecting dismisses that notification and reports
 * a ConnectionEvent. Audio routing is read from and written to AudioManager directly, and each
 * requested or observed route goes into one BehaviorSubject shared by all callAudioState
 * subscribers.
 */
package pro.lanvario.sdk.internal.telecom

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class DummyTelecomController(
        val context: Context
) : TelecomController {

    private val TAG = javaClass.simpleName

    /**
     * Resolved on first use, so the system service is not fetched until an audio method runs.
     */
    private val audioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    private val _callAudioState = BehaviorSubject.create<LanvarioCallAudioState>()

    /**
     * Each new subscription first reads the route from AudioManager and pushes it into the
     * subject, so the subscriber starts from the live state rather than an older stored one; every
     * other current subscriber receives that value too.
     */
    override val callAudioState: Observable<LanvarioCallAudioState> =
            _callAudioState.doOnSubscribe { subscription ->
                currentCallAudioState().also { state ->
                    Log.d(TAG, "callAudioState subscribed: emitting current state $state")
                    _callAudioState.onNext(state)
                }
            }

    private val _connectionEvents = PublishSubject.create<ConnectionEvent>()
    /**
     * A PublishSubject keeps nothing, so an answer or reject emitted before someone subscribes is
     * never delivered to that subscriber.
     */
    override val connectionEvents: Observable<ConnectionEvent> = _connectionEvents

    /**
     * Ignores remoteUserId and always reports the call as created, without touching audio or
     * notifications.
     */
    override fun placeCall(remoteUserId: String): Single<OutgoingCallResult> =
            Single.just(OutgoingCallResult.OutgoingCallCreated)

    /**
     * Dismisses the notification first, then emits the rejection carrying the same info it was
     * given.
     */
    override fun rejectIncomingCall(incomingCallInfo: IncomingCallInfo) {
        Log.d(TAG, "rejectIncomingCall")
        NotificationHelper.dismissIncomingCallNotification(context)
        _connectionEvents.onNext(ConnectionEvent.IncomingCallRejected(incomingCallInfo))
    }

    override fun answerIncomingCall(incomingCallInfo: IncomingCallInfo) {
        Log.d(TAG, "answerIncomingCall: answeredFrom=${incomingCallInfo.answeredFrom}")
        NotificationHelper.dismissIncomingCallNotification(context)
        _connectionEvents.onNext(ConnectionEvent.IncomingCallAnswered(incomingCallInfo))
    }

    override fun addNewIncomingCall(
            fromUserSid: String,
            fromUserName: String,
            fromUserAvatarUrl: String,
            roomSid: String,
            roomInvitationSid: String
    ) {
        // No event is emitted here; this class sends ConnectionEvents only when answerIncomingCall
        // or rejectIncomingCall is later called with this info.
        IncomingCallInfo(
                fromUserSid, fromUserName, fromUserAvatarUrl, roomSid, roomInvitationSid
        ).also {
            NotificationHelper(context, it).raiseIncomingCallNotification()
        }
    }

    override fun setActive() {

    }

    override fun setDisconnected(lanvarioDisconnectCause: LanvarioDisconnectCause) {

    }

    override fun setCallAudioState(lanvarioCallAudioState: LanvarioCallAudioState) {
        Log.d(TAG, "setCallAudioState: $lanvarioCallAudioState")
        // Any state other than Speaker switches the speakerphone off; the requested state is then
        // emitted as given, not re-read from AudioManager.
        audioManager.isSpeakerphoneOn = lanvarioCallAudioState is LanvarioCallAudioState.Speaker
        _callAudioState.onNext(lanvarioCallAudioState)
    }

    /**
     * Checks in priority order: speakerphone first, then the output device list on API 23 and up,
     * otherwise the older AudioManager flags. With Bluetooth and a wired headset both connected
     * and the speaker off, the Bluetooth branch wins; with neither connected, the result is
     * Earpiece.
     */
    private fun currentCallAudioState(): LanvarioCallAudioState =
            when {
                audioManager.isSpeakerphoneOn -> LanvarioCallAudioState.Speaker
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                    with(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                        when {
                            any {
                                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                                        || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                            } -> LanvarioCallAudioState.Bluetooth

                            any {
                                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                                        || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            } -> LanvarioCallAudioState.WiredHeadset

                            else -> LanvarioCallAudioState.Earpiece
                        }
                    }
                }
                audioManager.isBluetoothA2dpOn || audioManager.isBluetoothScoOn ->
                    LanvarioCallAudioState.Bluetooth

                audioManager.isWiredHeadsetOn ->
                    LanvarioCallAudioState.WiredHeadset

                else -> LanvarioCallAudioState.Earpiece
            }

}
