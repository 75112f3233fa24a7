// The product's protobuf message pro.lanvario.commons.model.proto.LeaveRoomRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class LeaveRoomRequest : Message {
    override fun equals(other: Any?) = other is LeaveRoomRequest
    override fun hashCode() = 0
    override fun toString() = "LeaveRoomRequest()"

    companion object : Message.Companion<LeaveRoomRequest>
}
