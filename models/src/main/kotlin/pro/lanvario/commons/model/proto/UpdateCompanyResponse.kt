// The product's protobuf message pro.lanvario.commons.model.proto.UpdateCompanyResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class UpdateCompanyResponse : Message {
    override fun equals(other: Any?) = other is UpdateCompanyResponse
    override fun hashCode() = 0
    override fun toString() = "UpdateCompanyResponse()"

    companion object : Message.Companion<UpdateCompanyResponse>
}
