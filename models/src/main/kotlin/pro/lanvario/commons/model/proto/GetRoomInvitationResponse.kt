// The product's protobuf message pro.lanvario.commons.model.proto.GetRoomInvitationResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetRoomInvitationResponse : Message {
    override fun equals(other: Any?) = other is GetRoomInvitationResponse
    override fun hashCode() = 0
    override fun toString() = "GetRoomInvitationResponse()"

    companion object : Message.Companion<GetRoomInvitationResponse>
}
