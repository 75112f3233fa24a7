// The product's protobuf message pro.lanvario.commons.model.proto.GrantTokenFromInvitationRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class GrantTokenFromInvitationRequest(
    val invitationCode: String = "",
    val appSid: String = "",
    val service: String = ""
) : Message {
    companion object : Message.Companion<GrantTokenFromInvitationRequest>
}
