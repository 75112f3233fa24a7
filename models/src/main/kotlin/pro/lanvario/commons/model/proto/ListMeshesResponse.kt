// The product's protobuf message pro.lanvario.commons.model.proto.ListMeshesResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class ListMeshesResponse : Message {
    override fun equals(other: Any?) = other is ListMeshesResponse
    override fun hashCode() = 0
    override fun toString() = "ListMeshesResponse()"

    companion object : Message.Companion<ListMeshesResponse>
}
