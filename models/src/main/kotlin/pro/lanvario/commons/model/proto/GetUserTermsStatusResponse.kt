// The product's protobuf message pro.lanvario.commons.model.proto.GetUserTermsStatusResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetUserTermsStatusResponse : Message {
    override fun equals(other: Any?) = other is GetUserTermsStatusResponse
    override fun hashCode() = 0
    override fun toString() = "GetUserTermsStatusResponse()"

    companion object : Message.Companion<GetUserTermsStatusResponse>
}
