/*
 * Turns a logged-in user into the request that saves their terms status, as an Rx flatMap
 * function. The accept flag is fixed when the mapper is built, so one instance always sends the
 * same choice.
 */
package pro.lanvario.sdk.internal

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.SaveUserTermsStatusResponse
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.api.saveUserTermsStatus
import pro.lanvario.sdk.internal.model.CurrentUser

internal class AcceptTermsMapper(
        private val lanvarioApi: LanvarioApi, private val accepts: Boolean
) : Function<CurrentUser.LoggedIn, SingleSource<out SaveUserTermsStatusResponse>> {
    /**
     * The user's sid identifies whose status is saved, and the Single emits either the server
     * response or its error.
     */
    override fun apply(currentUser: CurrentUser.LoggedIn): Single<SaveUserTermsStatusResponse> =
            lanvarioApi.saveUserTermsStatus(currentUser.user.sid, accepts)
}
