/*
 * Attaches a fixed remote user to each room invitation it maps, giving the pair the invitation
 * chain emits.
 */
package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.RoomInvitation
import pro.lanvario.commons.model.proto.User
import pro.lanvario.sdk.internal.remotestreem.RemoteLanvarioController.RoomInvitationAndUser

/**
 * Pairs the created invitation with the remote user
 */
internal class RemoteLanvarioControllerInvitationPairer(private val remoteUser: User) :
    Function<RoomInvitation, RoomInvitationAndUser> {
    override fun apply(roomInvitation: RoomInvitation): RoomInvitationAndUser {
        // The same `remoteUser` given at construction is used for every invitation this instance
        // maps.
        return RoomInvitationAndUser(roomInvitation, remoteUser)
    }
}
