// The product's protobuf message pro.lanvario.commons.model.proto.CancelRoomInvitationRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CancelRoomInvitationRequest(
    val canceledByUserSid: String = ""
) : Message {
    companion object : Message.Companion<CancelRoomInvitationRequest>
}
