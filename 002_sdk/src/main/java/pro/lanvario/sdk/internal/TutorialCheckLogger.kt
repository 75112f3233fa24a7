/*
 * Ignores the Disposable it receives and logs, at info level, that the tutorial support check has
 * started.
 */
package pro.lanvario.sdk.internal

import android.util.Log
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

internal object TutorialCheckLogger : Consumer<Disposable> {
    override fun accept(t: Disposable) {
        Log.i(LanvarioImpl.TAG, "Checking tutorial support...")
    }
}
