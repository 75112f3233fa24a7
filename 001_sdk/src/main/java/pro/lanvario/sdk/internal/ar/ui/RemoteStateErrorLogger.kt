/*
 * Error callback that logs failures getting remote state under ArFragment.TAG.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.util.Log

internal object RemoteStateErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Log.e(ArFragment.TAG, "Error getting remote lanvario state.", it)
    }
}
