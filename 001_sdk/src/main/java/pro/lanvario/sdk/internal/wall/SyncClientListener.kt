/*
 * Turns the Sync client's callback-based connection result into an RxJava Single, and forwards
 * success or failure only while the subscriber has not disposed.
 */
package pro.lanvario.sdk.internal.wall

import android.util.Log
import com.twilio.sync.ErrorInfo
import com.twilio.sync.SuccessListener
import com.twilio.sync.SyncClient
import io.reactivex.SingleEmitter

internal class SyncClientListener(private val sync: TwilioWallSync,
                                  private val emitter: SingleEmitter<SyncClient>) : SuccessListener<SyncClient>() {

    override fun onSuccess(client: SyncClient) {
        Log.i(TwilioWallSync.TAG, "Successfully connected to Sync")

        client.setConnectionStateListener(sync.connectionStateListener)

        if (!emitter.isDisposed) {
            emitter.onSuccess(client)
        } else {
            // No subscriber remains to receive the client, so it is shut down rather than left
            // connected.
            client.shutdown()
        }
    }

    override fun onError(error: ErrorInfo) {
        Log.e(TwilioWallSync.TAG, "Error connecting to Sync: $error")

        if (!emitter.isDisposed) {
            emitter.onError(TwilioSyncException(error))
        }
    }

}
