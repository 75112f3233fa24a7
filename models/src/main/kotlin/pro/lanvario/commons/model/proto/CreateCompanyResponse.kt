// The product's protobuf message pro.lanvario.commons.model.proto.CreateCompanyResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class CreateCompanyResponse : Message {
    override fun equals(other: Any?) = other is CreateCompanyResponse
    override fun hashCode() = 0
    override fun toString() = "CreateCompanyResponse()"

    companion object : Message.Companion<CreateCompanyResponse>
}
