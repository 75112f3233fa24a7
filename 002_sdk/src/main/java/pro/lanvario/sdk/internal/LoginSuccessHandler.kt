/*
 * Finishes a successful invitation login: it logs an info message, then wraps the invitation in a
 * LoggedIn result and passes it to the result callback.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.sdk.Lanvario
import pro.lanvario.sdk.internal.logging.LanvarioLog

internal class LoginSuccessHandler(
    private val resultCallback: (Lanvario.LoginInvitationResult) -> Unit
) : (Lanvario.LanvarioInvitation) -> Unit {
    override fun invoke(lanvarioInvitation: Lanvario.LanvarioInvitation) {
        LanvarioLog.logInfo(LanvarioImpl.TAG, "Successfully used invitation code")
        resultCallback(Lanvario.LoginInvitationResult.LoggedIn(lanvarioInvitation))
    }
}
