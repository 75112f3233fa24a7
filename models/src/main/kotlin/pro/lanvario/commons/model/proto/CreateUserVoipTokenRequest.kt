// The product's protobuf message pro.lanvario.commons.model.proto.CreateUserVoipTokenRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateUserVoipTokenRequest(
    val deviceSid: String = "",
    val token: String = ""
) : Message {
    companion object : Message.Companion<CreateUserVoipTokenRequest>
}
