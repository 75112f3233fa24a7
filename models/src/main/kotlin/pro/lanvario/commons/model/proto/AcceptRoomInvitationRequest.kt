// The product's protobuf message pro.lanvario.commons.model.proto.AcceptRoomInvitationRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class AcceptRoomInvitationRequest(
    val acceptedByUserSid: String = ""
) : Message {
    companion object : Message.Companion<AcceptRoomInvitationRequest>
}
