// The product's protobuf message pro.lanvario.commons.model.proto.UpdateCompanyLoginConfigurationResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class UpdateCompanyLoginConfigurationResponse : Message {
    override fun equals(other: Any?) = other is UpdateCompanyLoginConfigurationResponse
    override fun hashCode() = 0
    override fun toString() = "UpdateCompanyLoginConfigurationResponse()"

    companion object : Message.Companion<UpdateCompanyLoginConfigurationResponse>
}
