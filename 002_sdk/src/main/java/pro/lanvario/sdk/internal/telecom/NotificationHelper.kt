/*
 * Posts and cancels a single incoming-call notification. raiseIncomingCallNotification first
 * ensures the high-importance channel exists on API 26 and later. It then builds the notification:
 * tapping it or its full-screen intent opens LanvarioRoomActivity, and its answer and reject
 * actions broadcast to IncomingCallBroadcastReceiver, all built from the same IncomingCallInfo.
 * Every post and cancel uses one fixed id, so a newer call replaces the shown notification and the
 * companion can dismiss it without an instance.
 */
package pro.lanvario.sdk.internal.telecom

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import pro.lanvario.sdk.R
import pro.lanvario.sdk.LanvarioRoomActivity

/**
 * The channel and the builder share this id. On API 26 and later, a channel that already exists
 * keeps its original sound and importance, so edits below do not reach those devices.
 */
private const val NOTIFICATION_CHANNEL_ID = "incoming_lanvario_calls"
/**
 * One id for both notify and cancel, so at most one incoming-call notification exists at a time.
 */
private const val INCOMING_CALL_NOTIFICATION_ID = 1
private const val FULL_SCREEN_INTENT_REQUEST_CODE = 1
/**
 * Distinct request codes keep the answer and reject PendingIntents from matching each other.
 * Otherwise FLAG_CANCEL_CURRENT on one could cancel the other when their intents differ only in
 * extras.
 */
private const val ANSWER_REQUEST_CODE = 2
private const val REJECT_REQUEST_CODE = 3

/**
 * This class is a wrapper for the [NotificationManager] creating a system
 * notification for an incoming call.
 *
 * Method [raiseIncomingCallNotification] shows the notification with the ringtone,
 * a full-screen intent and actions to answer or reject the call.
 */
internal class NotificationHelper(
    private val context: Context,
    private val incomingCallInfo: IncomingCallInfo
) {
    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Resolved once per helper. It serves as the channel sound on API 26 and later, and as the
     * builder sound below that.
     */
    private val ringtoneUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

    fun raiseIncomingCallNotification() {
        // The channel must exist before notify on API 26 and later. Creating it again with the
        // same id on each call is allowed.
        createNotificationChannel()
        val notification = buildNotification()
        // FLAG_INSISTENT keeps repeating the ringtone until the notification is cancelled or
        // opened.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        notificationManager.notify(INCOMING_CALL_NOTIFICATION_ID, notification)
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name =
                context.getString(R.string.incoming_call_notification_channel_name)
            val descriptionText =
                context.getString(R.string.incoming_call_notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance).apply {
                description = descriptionText
                setSound(
                    ringtoneUri,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setOngoing(true)
            .setSound(ringtoneUri)
        // Below API 26 there are no channels, so the builder priority stands in for the channel's
        // high importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.priority = Notification.PRIORITY_HIGH
        }

        /*
         * The [fullScreenIntent] makes the call window open automatically if
         * the call is received while the screen is locked.
         */
        val fullScreenIntent =
            LanvarioRoomActivity.createIntentForIncomingCall(context, incomingCallInfo)
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so the
        // extras always carry the current incomingCallInfo.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context,
            FULL_SCREEN_INTENT_REQUEST_CODE,
            fullScreenIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        // The same PendingIntent is used for the tap and the full-screen intent, so both open the
        // same screen. The true argument marks the full-screen intent as high priority.
        builder
            .setContentIntent(fullScreenPendingIntent)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setSmallIcon(R.drawable.baseline_call_black_24)
            .setContentTitle(
                context.getString(R.string.incoming_call_notification_title)
            ).setContentText(
                context.getString(R.string.incoming_call_notification_text)
            )
            .addAction(buildAnswerAction())
            .addAction(buildRejectAction())
        return builder.build()
    }

    private fun buildAnswerAction(): NotificationCompat.Action {
        val intentToAnswerCall =
            IncomingCallBroadcastReceiver.createIntentToAnswerIncomingCall(
                context,
                incomingCallInfo
            )
        // The broadcast goes to IncomingCallBroadcastReceiver. Its request code differs from the
        // reject action's.
        val intentToAnswerCallPendingIntent = PendingIntent.getBroadcast(
            context,
            ANSWER_REQUEST_CODE,
            intentToAnswerCall,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        return NotificationCompat.Action(
            R.drawable.baseline_call_black_24,
            context.getString(R.string.accept_call_text),
            intentToAnswerCallPendingIntent
        )
    }

    private fun buildRejectAction(): NotificationCompat.Action {
        val intentToRejectCall =
            IncomingCallBroadcastReceiver.createIntentToRejectIncomingCall(
                context,
                incomingCallInfo
            )
        val intentToRejectCallPendingIntent =
            PendingIntent.getBroadcast(
                context,
                REJECT_REQUEST_CODE,
                intentToRejectCall,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
        return NotificationCompat.Action(
            R.drawable.baseline_call_end_black_24,
            context.getString(R.string.reject_call_text),
            intentToRejectCallPendingIntent
        )
    }

    companion object {
        /**
         * Cancelling by the shared id also stops the insistent ringtone. It needs only a Context,
         * not the helper instance.
         */
        fun dismissIncomingCallNotification(context: Context) {
            (
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    ).cancel(INCOMING_CALL_NOTIFICATION_ID)
        }
    }
}
