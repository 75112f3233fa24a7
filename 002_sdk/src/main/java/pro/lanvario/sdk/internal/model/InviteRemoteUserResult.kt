/*
 * Models the three outcomes of inviting a remote user, each carrying either the invitation or the
 * user's sid.
 */
package pro.lanvario.sdk.internal.model

import pro.lanvario.commons.model.proto.RoomInvitation

sealed class InviteRemoteUserResult {
    data class Invited(val invitation: RoomInvitation) : InviteRemoteUserResult()
    data class AlreadyInRoom(val userSid: String) : InviteRemoteUserResult()
    data class UserNotFound(val userSid: String) : InviteRemoteUserResult()
}
