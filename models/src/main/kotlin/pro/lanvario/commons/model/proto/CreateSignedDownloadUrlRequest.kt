// The product's protobuf message pro.lanvario.commons.model.proto.CreateSignedDownloadUrlRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateSignedDownloadUrlRequest(
    val storageUrl: String = "",
    val scope: ArtifactFile.Scope = ArtifactFile.Scope.fromValue(0),
    val scopeId: String = "",
    val attachment: Boolean = false,
    val filename: String = ""
) : Message {
    companion object : Message.Companion<CreateSignedDownloadUrlRequest>
}
