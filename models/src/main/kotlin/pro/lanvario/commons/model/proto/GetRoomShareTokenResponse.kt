// The product's protobuf message pro.lanvario.commons.model.proto.GetRoomShareTokenResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetRoomShareTokenResponse : Message {
    override fun equals(other: Any?) = other is GetRoomShareTokenResponse
    override fun hashCode() = 0
    override fun toString() = "GetRoomShareTokenResponse()"

    companion object : Message.Companion<GetRoomShareTokenResponse>
}
