package pro.lanvario.sdk.internal

import io.reactivex.functions.Consumer
import pro.lanvario.sdk.internal.logging.LanvarioLog

/**
 * Logs a failure from the reject-invitation request under the LanvarioImpl tag.
 */
internal object RejectErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        LanvarioLog.logError(LanvarioImpl.TAG, "Error when rejecting Lanvario", t)
    }
}
