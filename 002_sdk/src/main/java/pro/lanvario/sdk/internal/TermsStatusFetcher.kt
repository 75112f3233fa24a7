/*
 * Fetches the terms status for a logged-in user by passing that user's sid to the API, so a chain
 * can move from the current user to its terms status response.
 */
package pro.lanvario.sdk.internal

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.GetUserTermsStatusResponse
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.model.CurrentUser

internal class TermsStatusFetcher(
    private val lanvarioApi: LanvarioApi
) : Function<CurrentUser.LoggedIn, SingleSource<GetUserTermsStatusResponse>> {
    override fun apply(currentUser: CurrentUser.LoggedIn): Single<GetUserTermsStatusResponse> {
        return lanvarioApi.getUserTermsStatus(currentUser.user.sid)
    }
}
