// The product's protobuf message pro.lanvario.commons.model.proto.ListRoomArtifactsResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class ListRoomArtifactsResponse : Message {
    override fun equals(other: Any?) = other is ListRoomArtifactsResponse
    override fun hashCode() = 0
    override fun toString() = "ListRoomArtifactsResponse()"

    companion object : Message.Companion<ListRoomArtifactsResponse>
}
