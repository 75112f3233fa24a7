// The product's protobuf message pro.lanvario.commons.model.proto.GetUserCallLogEntryResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetUserCallLogEntryResponse : Message {
    override fun equals(other: Any?) = other is GetUserCallLogEntryResponse
    override fun hashCode() = 0
    override fun toString() = "GetUserCallLogEntryResponse()"

    companion object : Message.Companion<GetUserCallLogEntryResponse>
}
