// The product's protobuf message pro.lanvario.commons.model.proto.CreateStreemshotResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class CreateStreemshotResponse : Message {
    override fun equals(other: Any?) = other is CreateStreemshotResponse
    override fun hashCode() = 0
    override fun toString() = "CreateStreemshotResponse()"

    companion object : Message.Companion<CreateStreemshotResponse>
}
