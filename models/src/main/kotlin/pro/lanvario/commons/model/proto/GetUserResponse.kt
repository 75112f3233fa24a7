// The product's protobuf message pro.lanvario.commons.model.proto.GetUserResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class GetUserResponse(
    val user: User? = null
) : Message {
    companion object : Message.Companion<GetUserResponse>
}
