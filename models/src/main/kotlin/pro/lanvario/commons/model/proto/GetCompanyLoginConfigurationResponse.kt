// The product's protobuf message pro.lanvario.commons.model.proto.GetCompanyLoginConfigurationResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetCompanyLoginConfigurationResponse : Message {
    override fun equals(other: Any?) = other is GetCompanyLoginConfigurationResponse
    override fun hashCode() = 0
    override fun toString() = "GetCompanyLoginConfigurationResponse()"

    companion object : Message.Companion<GetCompanyLoginConfigurationResponse>
}
