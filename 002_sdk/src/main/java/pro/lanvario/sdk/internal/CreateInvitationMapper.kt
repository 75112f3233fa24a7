/*
 * Starts invitation creation for a logged-in user. It fetches the user's company and then passes
 * the response to CompanyInvitationMapper. Its fields are public because that second stage reads
 * them from here.
 */
package pro.lanvario.sdk.internal

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.sdk.Lanvario
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.model.CurrentUser

internal class CreateInvitationMapper(
        val impl: LanvarioImpl,
        val lanvarioApi: LanvarioApi,
        val toUserName: String,
        val referenceId: String,
        val phone: String?,
        val invitationType: Lanvario.InvitationType
) : Function<CurrentUser.LoggedIn, SingleSource<out Lanvario.LanvarioInvitation>> {
    /**
     * An error from getCompany skips the second stage and reaches the subscriber directly.
     */
    override fun apply(currentUser: CurrentUser.LoggedIn): Single<Lanvario.LanvarioInvitation> =
            lanvarioApi.getCompany(currentUser.user.companySid)
                    .flatMap(CompanyInvitationMapper(this, currentUser))
}
