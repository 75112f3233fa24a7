// The product's protobuf message pro.lanvario.commons.model.proto.CreateRoomRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateRoomRequest(
    val createdByUserSid: String = "",
    val preferredCodec: VideoCodec = VideoCodec.fromValue(0),
    val referenceId: String = ""
) : Message {
    companion object : Message.Companion<CreateRoomRequest>
}
