package pro.lanvario.sdk.internal.upload.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room row for one pending upload; id is the primary key and names the file's folder in the cache
 * dir.
 */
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
