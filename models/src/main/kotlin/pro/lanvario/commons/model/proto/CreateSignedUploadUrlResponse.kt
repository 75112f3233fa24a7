// The product's protobuf message pro.lanvario.commons.model.proto.CreateSignedUploadUrlResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateSignedUploadUrlResponse(
    val uploadUrl: String = "",
    val storageUrl: String = ""
) : Message {
    companion object : Message.Companion<CreateSignedUploadUrlResponse>
}
