/*
 * Turns the answer and reject actions of the incoming call notification into TelecomController
 * calls. The companion builds explicit intents aimed at this receiver, each with an action and the
 * IncomingCallInfo as a parcelable extra, and onReceive switches on that action to read the extra
 * back. A null intent, missing info or an unknown action is logged and dropped without throwing.
 */
package pro.lanvario.sdk.internal.telecom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.logging.LanvarioLog

class IncomingCallBroadcastReceiver : BroadcastReceiver(), LanvarioKoinComponent {

    private val TAG = javaClass.simpleName

    /**
     * Fetched from Koin only once a usable IncomingCallInfo is found, so bad intents never resolve
     * it; NONE means the lazy value is created without synchronization.
     */
    private val telecomController by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<TelecomController>()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            LanvarioLog.logError(TAG, "Invalid Intent")
            return
        }
        when (intent.action) {
            ANSWER_INCOMING_CALL -> {
                Log.d(TAG, "Answering incoming call")
                val incomingCallInfo = intent.extras?.getParcelable<IncomingCallInfo>(INCOMING_CALL_INFO)
                if (incomingCallInfo != null) {
                    // Marks the copy as answered from the notification so the controller can tell
                    // this path apart; the info read from the intent stays unchanged.
                    telecomController.answerIncomingCall(
                            incomingCallInfo.copy(answeredFrom = AnsweredFrom.NOTIFICATION)
                    )
                } else {
                    LanvarioLog.logError(TAG, "Unable to answer incoming call, INCOMING_CALL_INFO is missing")
                }
            }
            REJECT_INCOMING_CALL -> {
                Log.d(TAG, "Rejecting incoming call")
                val incomingCallInfo = intent.extras?.getParcelable<IncomingCallInfo>(INCOMING_CALL_INFO)
                if (incomingCallInfo != null) {
                    // Passed through as received, with answeredFrom left as it was.
                    telecomController.rejectIncomingCall(incomingCallInfo)
                } else {
                    LanvarioLog.logError(TAG, "Unable to reject incoming call, INCOMING_CALL_INFO is missing")
                }
            }
            else ->
                LanvarioLog.logError(TAG, "Unsupported action '${intent.action}'")
        }
    }

    companion object {
        /**
         * The action and INCOMING_CALL_INFO key set here must match the branches in onReceive, or
         * the broadcast ends in the unsupported-action or missing-info log.
         */
        internal fun createIntentToAnswerIncomingCall(context: Context, incomingCallInfo: IncomingCallInfo) =
                Intent(context, IncomingCallBroadcastReceiver::class.java).apply {
                    action = ANSWER_INCOMING_CALL
                    putExtra(INCOMING_CALL_INFO, incomingCallInfo)
                }

        internal fun createIntentToRejectIncomingCall(context: Context, incomingCallInfo: IncomingCallInfo) =
                Intent(context, IncomingCallBroadcastReceiver::class.java).apply {
                    action = REJECT_INCOMING_CALL
                    putExtra(INCOMING_CALL_INFO, incomingCallInfo)
                }
    }
}

/** Intent action identifying the answer incoming call event. */
const val ANSWER_INCOMING_CALL = "pro.lanvario.sdk.ANSWER_INCOMING_CALL"

/** Intent action identifying the reject incoming call event. */
const val REJECT_INCOMING_CALL = "pro.lanvario.sdk.REJECT_INCOMING_CALL"

/** Intent extra used to associate an intent with a [IncomingCallInfo]. */
const val INCOMING_CALL_INFO = "pro.lanvario.sdk.INCOMING_CALL_INFO"
