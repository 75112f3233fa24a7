// The product's protobuf message pro.lanvario.commons.model.proto.LeaveRoomResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class LeaveRoomResponse(
    val roomParticipant: RoomParticipant? = null
) : Message {
    companion object : Message.Companion<LeaveRoomResponse>
}
