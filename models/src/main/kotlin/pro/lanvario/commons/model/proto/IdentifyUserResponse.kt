// The product's protobuf message pro.lanvario.commons.model.proto.IdentifyUserResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class IdentifyUserResponse : Message {
    override fun equals(other: Any?) = other is IdentifyUserResponse
    override fun hashCode() = 0
    override fun toString() = "IdentifyUserResponse()"

    companion object : Message.Companion<IdentifyUserResponse>
}
