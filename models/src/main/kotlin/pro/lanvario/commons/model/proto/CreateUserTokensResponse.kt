// The product's protobuf message pro.lanvario.commons.model.proto.CreateUserTokensResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class CreateUserTokensResponse : Message {
    override fun equals(other: Any?) = other is CreateUserTokensResponse
    override fun hashCode() = 0
    override fun toString() = "CreateUserTokensResponse()"

    companion object : Message.Companion<CreateUserTokensResponse>
}
