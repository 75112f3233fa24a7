package pro.lanvario.sdk.internal.upload.model

import java.io.File

import pbandk.json.JsonConfig
import pbandk.json.decodeFromJsonString

import pro.lanvario.model.proto.WallItem

/**
 * Stored JSON with fields WallItem lacks still decodes, since unknown fields are ignored.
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

/**
 * Hashes id concatenated with createdAt, so the same id queued at another time gets a different
 * job id.
 */
fun QueuedFile.idToJobId() : Int {
    return (id+createdAt).hashCode()
}
