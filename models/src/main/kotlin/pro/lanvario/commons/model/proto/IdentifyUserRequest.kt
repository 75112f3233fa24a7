// The product's protobuf message pro.lanvario.commons.model.proto.IdentifyUserRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class IdentifyUserRequest(
    val deviceSid: String = "",
    val isExpert: Boolean = false,
    val email: String = "",
    val name: String = "",
    val avatarUrl: String = "",
    val phone: String = ""
) : Message {
    companion object : Message.Companion<IdentifyUserRequest>
}
