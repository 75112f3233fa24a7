// The product's protobuf message pro.lanvario.commons.model.proto.CreateRoomInvitationRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateRoomInvitationRequest(
    val fromUserSid: String = "",
    val fromDeviceSid: String = "",
    val toUserSid: String = ""
) : Message {
    companion object : Message.Companion<CreateRoomInvitationRequest>
}
