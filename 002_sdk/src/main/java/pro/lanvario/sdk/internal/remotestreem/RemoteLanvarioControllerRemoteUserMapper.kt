/*
 * Combines a fetched user with the room participant it belongs to, building a `RemoteUser`.
 */
package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.RoomParticipant
import pro.lanvario.commons.model.proto.User
import pro.lanvario.sdk.internal.model.RemoteUser
import pro.lanvario.sdk.internal.model.RemoteUserStatus

/**
 * Maps the user of a RoomParticipant to a connected RemoteUser
 */
internal class RemoteLanvarioControllerRemoteUserMapper(private val roomParticipant: RoomParticipant) :
    Function<User, RemoteUser> {
    override fun apply(user: User): RemoteUser {
        // The id comes from the participant's `userSid`, not from `user`. The status is always
        // `CONNECTED`, whatever the participant's own status is.
        return RemoteUser(
            roomParticipant.userSid,
            RemoteUserStatus.CONNECTED,
            user
        )
    }

}
