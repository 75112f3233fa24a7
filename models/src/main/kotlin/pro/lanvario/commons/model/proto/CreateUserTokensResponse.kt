// The product's protobuf message pro.lanvario.commons.model.proto.CreateUserTokensResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateUserTokensResponse(
    val twilioAccessToken: String = ""
) : Message {
    companion object : Message.Companion<CreateUserTokensResponse>
}
