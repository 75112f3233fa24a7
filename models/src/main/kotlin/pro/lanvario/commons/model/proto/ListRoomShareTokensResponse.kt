// The product's protobuf message pro.lanvario.commons.model.proto.ListRoomShareTokensResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class ListRoomShareTokensResponse : Message {
    override fun equals(other: Any?) = other is ListRoomShareTokensResponse
    override fun hashCode() = 0
    override fun toString() = "ListRoomShareTokensResponse()"

    companion object : Message.Companion<ListRoomShareTokensResponse>
}
