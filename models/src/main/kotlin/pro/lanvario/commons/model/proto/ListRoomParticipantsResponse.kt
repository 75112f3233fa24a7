// The product's protobuf message pro.lanvario.commons.model.proto.ListRoomParticipantsResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class ListRoomParticipantsResponse(
    val roomParticipants: List<RoomParticipant> = emptyList()
) : Message {
    companion object : Message.Companion<ListRoomParticipantsResponse>
}
