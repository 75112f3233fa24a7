package pro.lanvario.sdk.internal.upload.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Flowable
import pro.lanvario.sdk.internal.upload.model.QueuedFile
import pro.lanvario.sdk.internal.upload.model.QueuedFileStatus
import pro.lanvario.sdk.internal.upload.model.QueuedFileType

/**
 * In both list queries the type column holds QueuedFileType.order, so files are grouped by that
 * order and come oldest first within each type. Inserting a file whose id already exists replaces
 * the old row. Update queries with an unknown id change nothing and do not fail. The two
 * updateFileStatus overloads differ only in also stamping timeOfLastTryInMilliseconds.
 */
@Dao
interface QueuedFileDao {

    /**
     * Returns a [Flowable] object holding all queued files
     */
    @Query("SELECT * FROM QueuedFile ORDER BY type ASC, createdAt ASC")
    fun queuedFilesObservable(): Flowable<List<QueuedFile>>

    /**
     * Returns a list with all queued files
     */
    @Query("SELECT * FROM QueuedFile ORDER BY type ASC, createdAt ASC")
    fun queuedFiles(): List<QueuedFile>

    /**
     * Returns the [QueuedFile] of the given type that answers the given wall item, null if not found
     *
     * @param type the type of the queued file
     * @param inResponseToWallItemId the id of the wall item that the file is meant for
     */
    @Query("SELECT * FROM QueuedFile WHERE type = :type AND inResponseToWallItemId = :inResponseToWallItemId")
    fun queuedFileForRequest(
        type: QueuedFileType,
        inResponseToWallItemId: String
    ): QueuedFile?

    /**
     * Returns a [QueuedFile] by id, null if not found
     */
    @Query("SELECT * FROM QueuedFile WHERE id = :fileId")
    fun queuedFile(fileId: String): QueuedFile?

    /**
     * Inserts a [QueuedFile] to the local db
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertQueuedFile(queuedFile: QueuedFile)

    /**
     * Updates the number of uploaded bytes of a [QueuedFile]
     */
    @Query("UPDATE QueuedFile SET bytesUploaded = :bytesUploaded WHERE id = :queuedFileId")
    fun updateFileUploadProgress(
        queuedFileId: String,
        bytesUploaded: Long
    )

    /**
     * Updates [QueuedFileStatus] of a [QueuedFile]
     */
    @Query("UPDATE QueuedFile SET status = :status WHERE id = :queuedFileId")
    fun updateFileStatus(queuedFileId: String, status: QueuedFileStatus)

    /**
     * Updates [QueuedFileStatus] and [QueuedFile.timeOfLastTryInMilliseconds] of a [QueuedFile]
     */
    @Query("UPDATE QueuedFile SET status = :status, timeOfLastTryInMilliseconds = :timeOfLastTryInMilliseconds WHERE id = :queuedFileId")
    fun updateFileStatus(
        queuedFileId: String,
        status: QueuedFileStatus,
        timeOfLastTryInMilliseconds: Long
    )

    /**
     * Updates [QueuedFile.timeOfLastTryInMilliseconds] of a [QueuedFile]
     */
    @Query("UPDATE QueuedFile SET timeOfLastTryInMilliseconds = :timeOfLastTryInMilliseconds WHERE id = :queuedFileId")
    fun updateTimeOfLastTryInMilliseconds(queuedFileId: String, timeOfLastTryInMilliseconds: Long)

    /**
     * Removes a [QueuedFile]
     */
    @Delete
    fun deleteQueuedFile(queuedFile: QueuedFile)
}
