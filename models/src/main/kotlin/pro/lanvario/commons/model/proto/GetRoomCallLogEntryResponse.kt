// The product's protobuf message pro.lanvario.commons.model.proto.GetRoomCallLogEntryResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetRoomCallLogEntryResponse : Message {
    override fun equals(other: Any?) = other is GetRoomCallLogEntryResponse
    override fun hashCode() = 0
    override fun toString() = "GetRoomCallLogEntryResponse()"

    companion object : Message.Companion<GetRoomCallLogEntryResponse>
}
