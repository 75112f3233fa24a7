// The product's protobuf message pro.lanvario.commons.model.proto.CancelRoomInvitationResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class CancelRoomInvitationResponse : Message {
    override fun equals(other: Any?) = other is CancelRoomInvitationResponse
    override fun hashCode() = 0
    override fun toString() = "CancelRoomInvitationResponse()"

    companion object : Message.Companion<CancelRoomInvitationResponse>
}
