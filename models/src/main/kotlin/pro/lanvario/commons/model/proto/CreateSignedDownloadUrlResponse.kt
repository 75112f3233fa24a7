// The product's protobuf message pro.lanvario.commons.model.proto.CreateSignedDownloadUrlResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateSignedDownloadUrlResponse(
    val downloadUrl: String = ""
) : Message {
    companion object : Message.Companion<CreateSignedDownloadUrlResponse>
}
