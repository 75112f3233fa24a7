// The product's protobuf message pro.lanvario.commons.model.proto.AcceptRoomInvitationResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class AcceptRoomInvitationResponse : Message {
    override fun equals(other: Any?) = other is AcceptRoomInvitationResponse
    override fun hashCode() = 0
    override fun toString() = "AcceptRoomInvitationResponse()"

    companion object : Message.Companion<AcceptRoomInvitationResponse>
}
