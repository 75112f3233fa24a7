/*
 * Stores one pending upload as a Room row and derives from it the decoded wall item, a cache path
 * of the form cacheDir/id/filename, and an integer job id.
 */
package pro.lanvario.sdk.internal.upload.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.File
import pbandk.json.JsonConfig
import pbandk.json.decodeFromJsonString
import pro.lanvario.model.proto.WallItem

@Entity
data class QueuedFile(

    @PrimaryKey
    val id: String,

    val inResponseToWallItemId: String,

    val type: QueuedFileType,

    val status: QueuedFileStatus = QueuedFileStatus.NEW,

    val createdAt: Long,

    val userSid: String,

    val deviceSid: String,

    val roomId: String,

    var bytesUploaded: Long = 0,

    val bytesTotal: Long,

    val timeOfLastTryInMilliseconds: Long = System.currentTimeMillis(),

    val wallItemJson: String,

    val appId: String,

    val baseUrl: String
)

/**
 * Decoding skips unknown JSON fields, so stored wall item JSON that carries extra fields still
 * parses.
 */
val UPLOAD_QUEUE_JSON_CONFIG = JsonConfig(ignoreUnknownFieldsInInput = true, compactOutput = true)

fun QueuedFile.wallItem() : WallItem {
    return WallItem.decodeFromJsonString(wallItemJson, UPLOAD_QUEUE_JSON_CONFIG)
}

fun QueuedFile.relativePath() : String {
    return id + File.separator + type.filename
}

fun QueuedFile.absolutePath(cacheDir: File): String {
    val builder = StringBuilder()
    builder.append(cacheDir.absolutePath)
    builder.append(File.separator)
    builder.append(relativePath())
    return builder.toString()
}

fun QueuedFile.idToJobId() : Int {
    // Hashes the id joined to the decimal createdAt, so id "a" with createdAt 5 hashes the string
    // "a5".
    return (id+createdAt).hashCode()
}
