// The product's protobuf message pro.lanvario.commons.model.proto.SaveUserTermsStatusRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class SaveUserTermsStatusRequest(
    val userSid: String = "",
    val acceptedLatest: Boolean = false
) : Message {
    companion object : Message.Companion<SaveUserTermsStatusRequest>
}
