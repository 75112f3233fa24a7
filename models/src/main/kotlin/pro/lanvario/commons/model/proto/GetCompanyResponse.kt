// The product's protobuf message pro.lanvario.commons.model.proto.GetCompanyResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class GetCompanyResponse(
    val company: Company? = null
) : Message {
    companion object : Message.Companion<GetCompanyResponse>
}
