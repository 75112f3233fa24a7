// The product's protobuf message pro.lanvario.commons.model.proto.GetCurrentInvitationResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetCurrentInvitationResponse : Message {
    override fun equals(other: Any?) = other is GetCurrentInvitationResponse
    override fun hashCode() = 0
    override fun toString() = "GetCurrentInvitationResponse()"

    companion object : Message.Companion<GetCurrentInvitationResponse>
}
