/*
 * Maps an accept room invitation response to the logged-in user captured at construction, ignoring
 * the response's content.
 */
package pro.lanvario.sdk.internal

import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.AcceptRoomInvitationResponse
import pro.lanvario.sdk.internal.model.CurrentUser

internal class LoggedInPassthrough(
    private val currentUser: CurrentUser.LoggedIn
) : Function<AcceptRoomInvitationResponse, CurrentUser.LoggedIn> {
    override fun apply(response: AcceptRoomInvitationResponse) = currentUser
}
