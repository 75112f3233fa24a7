/*
 * Logs a failed invitation together with the creator's remoteUserSid, and for an HTTP error also
 * logs its response.
 */
package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.functions.Consumer
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.util.logHttpErrorResponse
import retrofit2.HttpException

/**
 * Logger for a failed room invitation; an HTTP error also has its response logged.
 */
internal class RemoteLanvarioControllerInvitationErrorLogger(private val creator: RemoteLanvarioControllerInvitationCreator) :
    Consumer<Throwable> {
    override fun accept(error: Throwable) {
        LanvarioLog.logError(
            RemoteLanvarioController.TAG,
            "Error creating room invitation to user: ${creator.remoteUserSid}",
            error
        )
        // Any other error, such as a network IOException, gets only the single log line above.
        if (error is HttpException) {
            logHttpErrorResponse(error, RemoteLanvarioController.TAG)
        }
    }
}
