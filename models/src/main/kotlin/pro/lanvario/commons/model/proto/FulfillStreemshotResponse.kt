// The product's protobuf message pro.lanvario.commons.model.proto.FulfillStreemshotResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class FulfillStreemshotResponse : Message {
    override fun equals(other: Any?) = other is FulfillStreemshotResponse
    override fun hashCode() = 0
    override fun toString() = "FulfillStreemshotResponse()"

    companion object : Message.Companion<FulfillStreemshotResponse>
}
