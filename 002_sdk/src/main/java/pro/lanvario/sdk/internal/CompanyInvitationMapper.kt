/*
 * Runs after the company lookup. If a company is found, it sends the invitation with that
 * company's code and then wraps the server reply. Recipient name, phone, reference id and
 * invitation type come from the owning CreateInvitationMapper. The sender's sid and name come from
 * the logged-in user. A null company ends the chain with an error and no request is sent.
 */
package pro.lanvario.sdk.internal

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.GetCompanyResponse
import pro.lanvario.sdk.R
import pro.lanvario.sdk.Lanvario
import pro.lanvario.sdk.internal.api.sendInvitation
import pro.lanvario.sdk.internal.extensions.toDate
import pro.lanvario.sdk.internal.model.CurrentUser

/**
 * Second step of invitation creation. It sends the invitation with the company code and builds the
 * public LanvarioInvitation.
 */
internal class CompanyInvitationMapper(
        val outer: CreateInvitationMapper,
        val currentUser: CurrentUser.LoggedIn
) : Function<GetCompanyResponse, SingleSource<out Lanvario.LanvarioInvitation>> {
    /**
     * This runs inside the flatMap in CreateInvitationMapper, so the exception thrown below
     * becomes an onError on the resulting Single instead of escaping to the caller.
     */
    override fun apply(getCompanyResponse: GetCompanyResponse): Single<Lanvario.LanvarioInvitation> =
            if (getCompanyResponse.company != null) {
                // LanvarioImpl converts the invitation type into the request's delivery type, and
                // the same unconverted type is copied into the returned invitation.
                outer.lanvarioApi
                        .sendInvitation(outer.toUserName,
                                getCompanyResponse.company!!.code,
                                outer.referenceId, currentUser.user.sid, phone = outer.phone,
                                deliveryType = outer.impl.toDeliveryType(outer.invitationType)
                        ).map {
                            // With no invitation in the response, invitationCode becomes "" and
                            // expiresAt null. The link is passed as returned.
                            Lanvario.LanvarioInvitation(invitationCode = it.invitation?.code
                                    ?: "",
                                    url = it.link,
                                    fromName = currentUser.user.name,
                                    toName = outer.toUserName,
                                    toPhone = outer.phone,
                                    expiresAt = it.invitation?.expiresAt?.toDate(),
                                    invitationType = outer.invitationType
                            )
                        }
            } else {
                // The error text is the localized invitation_company_lookup_error string, read
                // through the application held by LanvarioImpl.
                throw RuntimeException(outer.impl.application.getString(
                        R.string.invitation_company_lookup_error))
            }
}
