// The product's protobuf message pro.lanvario.commons.model.proto.RejectRoomInvitationRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class RejectRoomInvitationRequest(
    val roomSid: String = "",
    val invitationSid: String = "",
    val rejectedByUserSid: String = ""
) : Message {
    companion object : Message.Companion<RejectRoomInvitationRequest>
}
