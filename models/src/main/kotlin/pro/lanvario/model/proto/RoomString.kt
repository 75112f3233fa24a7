// Stand-in for the product's protobuf message RoomString (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

data class RoomString(
    val id: String = "",
    val content: String = ""
) : Message {
    companion object : Message.Companion<RoomString>
}
