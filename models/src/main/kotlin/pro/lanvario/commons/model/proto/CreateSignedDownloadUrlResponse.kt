// The product's protobuf message pro.lanvario.commons.model.proto.CreateSignedDownloadUrlResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class CreateSignedDownloadUrlResponse : Message {
    override fun equals(other: Any?) = other is CreateSignedDownloadUrlResponse
    override fun hashCode() = 0
    override fun toString() = "CreateSignedDownloadUrlResponse()"

    companion object : Message.Companion<CreateSignedDownloadUrlResponse>
}
