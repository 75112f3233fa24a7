/*
 * Logs errors raised while checking Sceneform support, using the AR fragment's tag.
 */
package pro.lanvario.sdk.internal.ar.ui

import pro.lanvario.sdk.internal.logging.LanvarioLog

object SceneformSupportErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        LanvarioLog.logError(ArFragment.TAG, "Error checking Sceneform support", error)
    }
}
