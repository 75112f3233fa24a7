// The product's protobuf message pro.lanvario.commons.model.proto.FulfillMeshRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class FulfillMeshRequest : Message {
    override fun equals(other: Any?) = other is FulfillMeshRequest
    override fun hashCode() = 0
    override fun toString() = "FulfillMeshRequest()"

    companion object : Message.Companion<FulfillMeshRequest>
}
