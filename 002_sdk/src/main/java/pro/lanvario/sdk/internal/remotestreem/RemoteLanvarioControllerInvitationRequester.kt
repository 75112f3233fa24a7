/*
 * Sends the create-invitation request for one remote user and turns the response into an
 * invitation paired with that user. Room sid and target user sid come from the creator that built
 * this instance, and sender device and user come from its constructor.
 */
package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.CreateRoomInvitationRequest
import pro.lanvario.commons.model.proto.Device
import pro.lanvario.commons.model.proto.User
import pro.lanvario.sdk.internal.remotestreem.RemoteLanvarioController.RoomInvitationAndUser

/**
 * Class for requesting a new room invitation
 */
internal class RemoteLanvarioControllerInvitationRequester(
    private val creator: RemoteLanvarioControllerInvitationCreator,
    private val device: Device,
    private val currentUser: User
) : Function<User, SingleSource<RoomInvitationAndUser>> {
    override fun apply(remoteUser: User): Single<RoomInvitationAndUser> {
        // `toUserSid` is the sid the creator was asked to invite, not `remoteUser.sid`. The
        // fetched `remoteUser` is used only for the pairing. A response without an invitation
        // fails the Single through the extractor.
        return creator.controller.lanvarioApi.createRoomInvitation(
            creator.controller.roomSid,
            CreateRoomInvitationRequest(
                fromDeviceSid = device.sid,
                fromUserSid = currentUser.sid,
                toUserSid = creator.remoteUserSid
            )
        ).map(RemoteLanvarioControllerInvitationExtractor)
            .map(RemoteLanvarioControllerInvitationPairer(remoteUser))
    }

}
