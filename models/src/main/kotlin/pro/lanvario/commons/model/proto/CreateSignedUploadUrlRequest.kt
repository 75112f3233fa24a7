// The product's protobuf message pro.lanvario.commons.model.proto.CreateSignedUploadUrlRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateSignedUploadUrlRequest(
    val type: UploadType = UploadType.fromValue(0),
    val group: String = "",
    val sid: String = "",
    val filename: String = "",
    val companyCode: String = ""
) : Message {
    companion object : Message.Companion<CreateSignedUploadUrlRequest>
}
