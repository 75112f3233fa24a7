/*
 * Second step of token login: given the current invitation, it logs the invitation sid and refuses
 * an invitation that is already consumed. Otherwise it logs in through the session controller with
 * a new user named after the invitation's recipient, then pairs the logged-in user with the
 * invitation.
 */
package pro.lanvario.sdk.internal

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.Invitation
import pro.lanvario.commons.model.proto.User
import pro.lanvario.model.proto.AuthTokenResponse
import pro.lanvario.sdk.internal.logging.LanvarioLog

internal class InvitationLoginMapper(
    private val parent: AuthTokenLoginMapper,
    private val authTokenResponse: AuthTokenResponse
) : Function<Invitation, SingleSource<Pair<Invitation, User>>> {
    override fun apply(invitation: Invitation): Single<Pair<Invitation, User>> {
        LanvarioLog.logInfo(LanvarioImpl.TAG, "Logged in with invitation sid ${invitation.invitationSid}")
        // A consumed invitation fails before any login call is made.
        return if (invitation.consumed) {
            Single.error(InvitationConsumedException())
        } else {
            val inputUser = User(
                name = invitation.toUserName
            )
            parent.lanvarioImpl.sessionController
                .login(authTokenResponse, inputUser)
                .map(InvitationUserPairMapper(invitation))
        }
    }
}
