/*
 * Logs failures while getting tracking updates, using the AR fragment's log tag.
 */
package pro.lanvario.sdk.internal.ar.ui

import pro.lanvario.sdk.internal.logging.LanvarioLog

object TrackingUpdateErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        LanvarioLog.logError(ArFragment.TAG, "Error getting tracking update", error)
    }
}
