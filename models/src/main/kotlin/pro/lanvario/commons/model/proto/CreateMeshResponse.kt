// The product's protobuf message pro.lanvario.commons.model.proto.CreateMeshResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class CreateMeshResponse : Message {
    override fun equals(other: Any?) = other is CreateMeshResponse
    override fun hashCode() = 0
    override fun toString() = "CreateMeshResponse()"

    companion object : Message.Companion<CreateMeshResponse>
}
