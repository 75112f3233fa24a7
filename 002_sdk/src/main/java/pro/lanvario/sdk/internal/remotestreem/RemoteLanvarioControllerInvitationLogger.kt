/*
 * Logs the sid, target user sid and room sid of a created room invitation at info level, used as a
 * success side effect.
 */
package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.functions.Consumer
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.remotestreem.RemoteLanvarioController.RoomInvitationAndUser

/**
 * Logger for the created room invitation
 */
internal object RemoteLanvarioControllerInvitationLogger : Consumer<RoomInvitationAndUser> {
    override fun accept(invitationAndUser: RoomInvitationAndUser) {
        // All three values are read from the invitation itself; the paired `User` is not logged.
        LanvarioLog.logInfo(
            RemoteLanvarioController.TAG,
            "Created invitation: ${invitationAndUser.roomInvitation.sid} to user: ${invitationAndUser.roomInvitation.toUserSid} and room: ${invitationAndUser.roomInvitation.roomSid}"
        )
    }
}
