// The product's protobuf message pro.lanvario.commons.model.proto.CreateMeshRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateMeshRequest(
    val name: String = "",
    val streemshotSids: List<String> = emptyList(),
    val companyCode: String = ""
) : Message {
    companion object : Message.Companion<CreateMeshRequest>
}
