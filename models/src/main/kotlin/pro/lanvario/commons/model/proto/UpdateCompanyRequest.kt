// The product's protobuf message pro.lanvario.commons.model.proto.UpdateCompanyRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class UpdateCompanyRequest(
    val name: String? = null,
    val active: Boolean? = null
) : Message {
    companion object : Message.Companion<UpdateCompanyRequest>
}
