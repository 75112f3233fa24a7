/*
 * Kinds of upload file, each giving an order, a cache filename, a MIME type and an UploadType;
 * both STREEMSHOT kinds use UploadType.STREEMSHOT.
 */
package pro.lanvario.sdk.internal.upload.model

import pro.lanvario.commons.model.proto.UploadType

enum class QueuedFileType(val order: Int, val filename: String, val mediaTypeString: String, val uploadType: UploadType) {
    STREEMSHOT(0, "streemshot.jpg", "image/jpeg", UploadType.STREEMSHOT),
    STREEMSHOT_REVISION(1, "streemshot_revision.jpg", "image/jpeg", UploadType.STREEMSHOT),
    RECORDING(2, "recording", "video/mp4", UploadType.RECORDING)
}
