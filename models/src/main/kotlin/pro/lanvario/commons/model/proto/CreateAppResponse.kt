// The product's protobuf message pro.lanvario.commons.model.proto.CreateAppResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class CreateAppResponse : Message {
    override fun equals(other: Any?) = other is CreateAppResponse
    override fun hashCode() = 0
    override fun toString() = "CreateAppResponse()"

    companion object : Message.Companion<CreateAppResponse>
}
