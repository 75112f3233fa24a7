// The product's protobuf message pro.lanvario.commons.model.proto.CreateStreemshotRevisionResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class CreateStreemshotRevisionResponse : Message {
    override fun equals(other: Any?) = other is CreateStreemshotRevisionResponse
    override fun hashCode() = 0
    override fun toString() = "CreateStreemshotRevisionResponse()"

    companion object : Message.Companion<CreateStreemshotRevisionResponse>
}
