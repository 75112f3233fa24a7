/*
 * Error callback that logs failures of the streemshot request subscription under ArFragment.TAG.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.util.Log

internal object StreemshotErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Log.e(ArFragment.TAG, "Error subscribing to streemshot requests", it)
    }
}
