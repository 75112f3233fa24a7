// The product's protobuf message pro.lanvario.commons.model.proto.CreateRoomResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateRoomResponse(
    val room: Room? = null
) : Message {
    companion object : Message.Companion<CreateRoomResponse>
}
