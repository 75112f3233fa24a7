// The product's protobuf message pro.lanvario.commons.model.proto.CreateRoomShareTokenResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class CreateRoomShareTokenResponse : Message {
    override fun equals(other: Any?) = other is CreateRoomShareTokenResponse
    override fun hashCode() = 0
    override fun toString() = "CreateRoomShareTokenResponse()"

    companion object : Message.Companion<CreateRoomShareTokenResponse>
}
