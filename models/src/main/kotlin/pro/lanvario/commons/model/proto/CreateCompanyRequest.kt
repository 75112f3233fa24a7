// The product's protobuf message pro.lanvario.commons.model.proto.CreateCompanyRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateCompanyRequest(
    val code: String = "",
    val name: String = ""
) : Message {
    companion object : Message.Companion<CreateCompanyRequest>
}
