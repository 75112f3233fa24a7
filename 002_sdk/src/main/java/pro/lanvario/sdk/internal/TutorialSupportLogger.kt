/*
 * Logs at info level whether tutorials are supported, using the boolean it receives.
 */
package pro.lanvario.sdk.internal

import android.util.Log
import io.reactivex.functions.Consumer

internal object TutorialSupportLogger : Consumer<Boolean> {
    override fun accept(support: Boolean) {
        Log.i(LanvarioImpl.TAG, "Tutorials supported: $support")
    }
}
