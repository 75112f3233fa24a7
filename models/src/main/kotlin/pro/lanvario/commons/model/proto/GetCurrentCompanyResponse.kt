// The product's protobuf message pro.lanvario.commons.model.proto.GetCurrentCompanyResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetCurrentCompanyResponse : Message {
    override fun equals(other: Any?) = other is GetCurrentCompanyResponse
    override fun hashCode() = 0
    override fun toString() = "GetCurrentCompanyResponse()"

    companion object : Message.Companion<GetCurrentCompanyResponse>
}
