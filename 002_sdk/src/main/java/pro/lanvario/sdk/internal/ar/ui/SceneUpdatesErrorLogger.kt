/*
 * Logs failures from the scene updates subscription under the AR fragment's tag.
 */
package pro.lanvario.sdk.internal.ar.ui

import pro.lanvario.sdk.internal.logging.LanvarioLog

object SceneUpdatesErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        LanvarioLog.logError(ArFragment.TAG, "Error with scene updates subscription", error)
    }
}
