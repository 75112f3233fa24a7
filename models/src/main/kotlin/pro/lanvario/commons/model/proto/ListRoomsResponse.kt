// The product's protobuf message pro.lanvario.commons.model.proto.ListRoomsResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class ListRoomsResponse : Message {
    override fun equals(other: Any?) = other is ListRoomsResponse
    override fun hashCode() = 0
    override fun toString() = "ListRoomsResponse()"

    companion object : Message.Companion<ListRoomsResponse>
}
