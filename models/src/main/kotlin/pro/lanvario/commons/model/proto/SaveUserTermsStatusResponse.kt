// The product's protobuf message pro.lanvario.commons.model.proto.SaveUserTermsStatusResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class SaveUserTermsStatusResponse : Message {
    override fun equals(other: Any?) = other is SaveUserTermsStatusResponse
    override fun hashCode() = 0
    override fun toString() = "SaveUserTermsStatusResponse()"

    companion object : Message.Companion<SaveUserTermsStatusResponse>
}
