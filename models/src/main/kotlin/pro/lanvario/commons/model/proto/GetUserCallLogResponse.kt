// The product's protobuf message pro.lanvario.commons.model.proto.GetUserCallLogResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetUserCallLogResponse : Message {
    override fun equals(other: Any?) = other is GetUserCallLogResponse
    override fun hashCode() = 0
    override fun toString() = "GetUserCallLogResponse()"

    companion object : Message.Companion<GetUserCallLogResponse>
}
