// The product's protobuf message pro.lanvario.commons.model.proto.CreateRoomTokenRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class CreateRoomTokenRequest : Message {
    override fun equals(other: Any?) = other is CreateRoomTokenRequest
    override fun hashCode() = 0
    override fun toString() = "CreateRoomTokenRequest()"

    companion object : Message.Companion<CreateRoomTokenRequest>
}
