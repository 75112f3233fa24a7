/*
 * Converts a paired invitation and user into an `Invited` result that carries only the invitation
 * and drops the user.
 */
package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.functions.Function
import pro.lanvario.sdk.internal.model.InviteRemoteUserResult
import pro.lanvario.sdk.internal.remotestreem.RemoteLanvarioController.RoomInvitationAndUser

/**
 * Mapper to Invited result
 */
internal object RemoteLanvarioControllerInvitedMapper :
    Function<RoomInvitationAndUser, InviteRemoteUserResult.Invited> {
    override fun apply(invitationAndUser: RoomInvitationAndUser): InviteRemoteUserResult.Invited {
        // Only `roomInvitation` is kept; the `User` half of the pair does not reach the result.
        return InviteRemoteUserResult.Invited(invitationAndUser.roomInvitation)
    }
}
