/*
 * Logs failures from the arrow drag event subscription under the AR fragment's tag.
 */
package pro.lanvario.sdk.internal.ar.ui

import pro.lanvario.sdk.internal.logging.LanvarioLog

object ArrowDragErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        LanvarioLog.logError(ArFragment.TAG, "Error with arrow drag events subscription", error)
    }
}
