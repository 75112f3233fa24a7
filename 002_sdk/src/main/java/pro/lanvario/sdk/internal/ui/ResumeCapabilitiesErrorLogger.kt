/*
 * Error callback that logs a failure to get remote capabilities under the Camera2Fragment tag and
 * does not rethrow it.
 */
package pro.lanvario.sdk.internal.ui

import pro.lanvario.sdk.internal.logging.LanvarioLog

private object ResumeCapabilitiesErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        LanvarioLog.logError(Camera2Fragment.TAG, "Error getting remote capabilities", error)
    }
}
