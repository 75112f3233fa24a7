// The product's protobuf message pro.lanvario.commons.model.proto.GetCurrentInvitationResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class GetCurrentInvitationResponse(
    val invitation: Invitation? = null
) : Message {
    companion object : Message.Companion<GetCurrentInvitationResponse>
}
