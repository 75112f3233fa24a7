// The product's protobuf message pro.lanvario.commons.model.proto.CreateRoomInvitationResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateRoomInvitationResponse(
    val roomInvitation: RoomInvitation? = null
) : Message {
    companion object : Message.Companion<CreateRoomInvitationResponse>
}
