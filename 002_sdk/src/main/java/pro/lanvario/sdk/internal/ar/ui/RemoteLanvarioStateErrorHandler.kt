package pro.lanvario.sdk.internal.ar.ui

import pro.lanvario.sdk.internal.logging.LanvarioLog

/**
 * Logs remote lanvario state failures and returns, so the error is swallowed.
 */
internal object RemoteLanvarioStateErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        LanvarioLog.logError(ArFragment.TAG, "Error getting remote lanvario state.", throwable)
    }
}
