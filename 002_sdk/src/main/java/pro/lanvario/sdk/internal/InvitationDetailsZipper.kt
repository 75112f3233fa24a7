/*
 * Builds the public invitation details for an invitation: it requests the inviting user and the
 * invitation's company from the API, then combines both responses with the invitation's own fields
 * and the requested code.
 */
package pro.lanvario.sdk.internal

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.Singles
import pro.lanvario.commons.model.proto.GetCompanyResponse
import pro.lanvario.commons.model.proto.GetUserResponse
import pro.lanvario.commons.model.proto.Invitation
import pro.lanvario.commons.model.proto.User
import pro.lanvario.sdk.Lanvario
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.extensions.toDate

internal class InvitationDetailsZipper(
    private val lanvarioApi: LanvarioApi,
    private val invitationCode: String
) : Function<Pair<Invitation, User>, SingleSource<Lanvario.LanvarioInvitation>> {
    override fun apply(pair: Pair<Invitation, User>): Single<Lanvario.LanvarioInvitation> {
        val invitation = pair.first
        // Zip emits only when both calls succeed, and if either fails the whole Single fails with
        // that error.
        return Singles.zip(
            lanvarioApi.getUser(invitation.fromUserSid),
            lanvarioApi.getCompany(invitation.companySid)
        ) { userResponse: GetUserResponse, companyResponse: GetCompanyResponse ->
            Lanvario.LanvarioInvitation(
                invitationCode,
                "",
                userResponse.user?.name ?: "",
                invitation.fromUserSid,
                userResponse.user?.avatarUrl,
                companyResponse.company?.code,
                companyResponse.company?.name,
                null,
                invitation.toUserName,
                expiresAt = invitation.expiresAt?.toDate()
            )
        }
    }
}
