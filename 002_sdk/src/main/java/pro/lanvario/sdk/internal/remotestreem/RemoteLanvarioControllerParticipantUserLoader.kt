/*
 * Turns one room participant into a connected `RemoteUser` by fetching its user record through the
 * controller's API and combining the two.
 */
package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.Single
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.RoomParticipant
import pro.lanvario.sdk.internal.model.RemoteUser

/**
 * Loads the user of a participant and combines both into a RemoteUser
 */
internal class RemoteLanvarioControllerParticipantUserLoader(private val controller: RemoteLanvarioController) :
    Function<RoomParticipant, Single<RemoteUser>> {
    override fun apply(roomParticipant: RoomParticipant): Single<RemoteUser> {
        // The lookup uses the participant's `userSid`. A failed request, or a response with no
        // user, fails this Single before the mapper runs.
        return controller.lanvarioApi.getUser(roomParticipant.userSid)
            .map(RemoteLanvarioControllerRemoteUserExtractor)
            .map(RemoteLanvarioControllerRemoteUserMapper(roomParticipant))
    }

}
