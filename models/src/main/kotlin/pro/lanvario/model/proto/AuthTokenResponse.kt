// Stand-in for the product's protobuf message AuthTokenResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

data class AuthTokenResponse(
    val accessToken: String = "",
    val refreshToken: String = "",
    val scope: String = "",
    val tokenType: String = "",
    val expiresIn: Int = 0,
    val lanvarioUserId: String = "",
    val lanvarioCompanyId: String = ""
) : Message {
    companion object : Message.Companion<AuthTokenResponse>
}
