// The product's protobuf message pro.lanvario.commons.model.proto.SendInvitationResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class SendInvitationResponse(
    val invitation: Invitation? = null,
    val link: String = ""
) : Message {
    companion object : Message.Companion<SendInvitationResponse>
}
