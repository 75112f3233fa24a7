/*
 * Turns the callback that reports whether a Sync map was opened into the result of an RxJava
 * Single, and skips delivery once the subscriber has disposed.
 */
package pro.lanvario.sdk.internal.wall

import android.util.Log
import com.twilio.sync.ErrorInfo
import com.twilio.sync.Map
import com.twilio.sync.SuccessListener
import io.reactivex.SingleEmitter

internal class SyncMapListener(private val emitter: SingleEmitter<Map>) : SuccessListener<Map>() {

    override fun onSuccess(map: Map) {
        Log.i(TwilioWallSync.TAG, "Successfully created SyncMap $map")

        if (!emitter.isDisposed) {
            emitter.onSuccess(map)
        }
    }

    override fun onError(error: ErrorInfo) {
        Log.e(TwilioWallSync.TAG, "Error creating SyncMap $error")

        if (!emitter.isDisposed) {
            // The error reaches the Single wrapped in TwilioSyncException.
            emitter.onError(TwilioSyncException(error))
        }
    }

}
