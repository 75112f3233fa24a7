// The product's protobuf message pro.lanvario.commons.model.proto.GetStreemshotResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetStreemshotResponse : Message {
    override fun equals(other: Any?) = other is GetStreemshotResponse
    override fun hashCode() = 0
    override fun toString() = "GetStreemshotResponse()"

    companion object : Message.Companion<GetStreemshotResponse>
}
