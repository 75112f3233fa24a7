// The product's protobuf message pro.lanvario.commons.model.proto.GetUserTermsStatusResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class GetUserTermsStatusResponse(
    val acceptedLatest: Boolean = false
) : Message {
    companion object : Message.Companion<GetUserTermsStatusResponse>
}
