/*
 * Maps an auth token response to a login by reading the session controller's current invitation
 * and letting InvitationLoginMapper log in with that token, yielding the invitation paired with
 * the user.
 */
package pro.lanvario.sdk.internal

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.Invitation
import pro.lanvario.commons.model.proto.User
import pro.lanvario.model.proto.AuthTokenResponse

internal class AuthTokenLoginMapper(
    val lanvarioImpl: LanvarioImpl
) : Function<AuthTokenResponse, SingleSource<Pair<Invitation, User>>> {
    override fun apply(authTokenResponse: AuthTokenResponse): Single<Pair<Invitation, User>> {
        return lanvarioImpl.sessionController.currentInvitation.flatMap(
            InvitationLoginMapper(
                this,
                authTokenResponse
            )
        )
    }
}
