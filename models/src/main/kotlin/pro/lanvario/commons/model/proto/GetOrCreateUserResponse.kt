// The product's protobuf message pro.lanvario.commons.model.proto.GetOrCreateUserResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetOrCreateUserResponse : Message {
    override fun equals(other: Any?) = other is GetOrCreateUserResponse
    override fun hashCode() = 0
    override fun toString() = "GetOrCreateUserResponse()"

    companion object : Message.Companion<GetOrCreateUserResponse>
}
