// The product's protobuf message pro.lanvario.commons.model.proto.GrantTokenFromInvitationResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class GrantTokenFromInvitationResponse(
    val accessToken: String = "",
    val refreshToken: String = "",
    val tokenType: String = "",
    val scope: String = "",
    val expiresIn: Int = 0,
    val lanvarioUserId: String = "",
    val lanvarioCompanyId: String = ""
) : Message {
    companion object : Message.Companion<GrantTokenFromInvitationResponse>
}
