// The product's protobuf message pro.lanvario.commons.model.proto.CreateUserTokensRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class CreateUserTokensRequest : Message {
    override fun equals(other: Any?) = other is CreateUserTokensRequest
    override fun hashCode() = 0
    override fun toString() = "CreateUserTokensRequest()"

    companion object : Message.Companion<CreateUserTokensRequest>
}
