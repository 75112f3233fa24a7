// The product's protobuf message pro.lanvario.commons.model.proto.LanvarioRoomCredentials (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class LanvarioRoomCredentials(
    val roomSid: String = "",
    val livekitToken: String = ""
) : Message {
    val token: String get() = livekitToken

    companion object : Message.Companion<LanvarioRoomCredentials>
}
