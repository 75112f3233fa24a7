// The product's protobuf message pro.lanvario.commons.model.proto.RejectRoomInvitationResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class RejectRoomInvitationResponse : Message {
    override fun equals(other: Any?) = other is RejectRoomInvitationResponse
    override fun hashCode() = 0
    override fun toString() = "RejectRoomInvitationResponse()"

    companion object : Message.Companion<RejectRoomInvitationResponse>
}
