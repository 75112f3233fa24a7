/*
 * Error callback for the telecom connection events subscription, writing a log entry at error
 * level.
 */
package pro.lanvario.sdk.internal.remotestreem

import pro.lanvario.sdk.internal.logging.LanvarioLog

/**
 * Logger for telecom connection events subscription errors
 */
internal object RemoteLanvarioControllerTelecomErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // The same fixed message is logged for every error received.
        LanvarioLog.logError(
            RemoteLanvarioController.TAG,
            "Error in telecom connection events subscription"
        )
    }
}
