// The product's protobuf message pro.lanvario.commons.model.proto.CreateStreemshotRevisionRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateStreemshotRevisionRequest(
    val storageUrl: String = "",
    val arElements: List<ArElement> = emptyList()
) : Message {
    companion object : Message.Companion<CreateStreemshotRevisionRequest>
}
