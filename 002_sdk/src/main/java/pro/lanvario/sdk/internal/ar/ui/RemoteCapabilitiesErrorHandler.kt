/*
 * Error callback for fetching remote capabilities: logs the throwable under ArFragment's tag and
 * returns without rethrowing.
 */
package pro.lanvario.sdk.internal.ar.ui

import pro.lanvario.sdk.internal.logging.LanvarioLog

internal object RemoteCapabilitiesErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        LanvarioLog.logError(ArFragment.TAG, "Error getting remote capabilities", throwable)
    }
}
