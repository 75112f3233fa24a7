// The product's protobuf message pro.lanvario.commons.model.proto.IdentifyUserResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class IdentifyUserResponse(
    val user: User? = null
) : Message {
    companion object : Message.Companion<IdentifyUserResponse>
}
