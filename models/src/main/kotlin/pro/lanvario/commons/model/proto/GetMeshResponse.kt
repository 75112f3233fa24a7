// The product's protobuf message pro.lanvario.commons.model.proto.GetMeshResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetMeshResponse : Message {
    override fun equals(other: Any?) = other is GetMeshResponse
    override fun hashCode() = 0
    override fun toString() = "GetMeshResponse()"

    companion object : Message.Companion<GetMeshResponse>
}
