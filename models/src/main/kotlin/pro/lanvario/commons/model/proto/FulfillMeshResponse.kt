// The product's protobuf message pro.lanvario.commons.model.proto.FulfillMeshResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class FulfillMeshResponse : Message {
    override fun equals(other: Any?) = other is FulfillMeshResponse
    override fun hashCode() = 0
    override fun toString() = "FulfillMeshResponse()"

    companion object : Message.Companion<FulfillMeshResponse>
}
