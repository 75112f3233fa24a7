// The product's protobuf message pro.lanvario.commons.model.proto.CreateRoomTokenResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateRoomTokenResponse(
    val credentials: LanvarioRoomCredentials? = null
) : Message {
    val lanvarioRoomCredentials: LanvarioRoomCredentials? get() = credentials

    companion object : Message.Companion<CreateRoomTokenResponse>
}
