/*
 * Error callback for orientation updates: logs the throwable under ArFragment's tag and returns
 * without rethrowing.
 */
package pro.lanvario.sdk.internal.ar.ui

import pro.lanvario.sdk.internal.logging.LanvarioLog

internal object OrientationUpdateErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        LanvarioLog.logError(ArFragment.TAG, "Error with orientation update", throwable)
    }
}
