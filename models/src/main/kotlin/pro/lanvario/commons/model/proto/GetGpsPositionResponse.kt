// The product's protobuf message pro.lanvario.commons.model.proto.GetGpsPositionResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetGpsPositionResponse : Message {
    override fun equals(other: Any?) = other is GetGpsPositionResponse
    override fun hashCode() = 0
    override fun toString() = "GetGpsPositionResponse()"

    companion object : Message.Companion<GetGpsPositionResponse>
}
