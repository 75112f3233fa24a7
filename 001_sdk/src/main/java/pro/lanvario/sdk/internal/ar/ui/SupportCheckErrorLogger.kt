/*
 * Error callback that logs a failed Sceneform support check under ArFragment.TAG.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.util.Log

internal object SupportCheckErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Log.e(ArFragment.TAG, "Error checking Sceneform support", it)
    }
}
