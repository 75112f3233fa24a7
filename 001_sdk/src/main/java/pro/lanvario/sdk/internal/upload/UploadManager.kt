/*
 * Queues captured images for upload and hands each new queue entry to the platform job scheduler.
 * The two public queue methods write the image bytes into a per-id folder under the cache
 * directory, build a QueuedFile holding the file size and the wall item encoded as JSON, and
 * insert it through QueuedFileDao. A subscription opened at construction watches the DAO's
 * queued-file stream on one background thread. For each id missing from the previous emission, it
 * marks that row PENDING and schedules a one-off job for it. A periodic job is also scheduled on
 * each construction.
 */
package pro.lanvario.sdk.internal.upload

import android.annotation.SuppressLint
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import android.util.Log
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.koin.core.inject
import pbandk.json.encodeToJsonString
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.Size
import pro.lanvario.model.proto.CameraIntrinsics
import pro.lanvario.model.proto.WallItem
import pro.lanvario.model.proto.WallItem.StreemshotRequest
import pro.lanvario.model.proto.WallItem.ARElement
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.timestamp
import pro.lanvario.sdk.internal.upload.db.QueuedFileDao
import pro.lanvario.sdk.internal.upload.model.QueuedFile
import pro.lanvario.sdk.internal.upload.model.QueuedFileStatus
import pro.lanvario.sdk.internal.upload.model.QueuedFileType
import pro.lanvario.sdk.internal.upload.model.UPLOAD_QUEUE_JSON_CONFIG
import pro.lanvario.sdk.internal.upload.model.idToJobId
import pro.lanvario.sdk.internal.util.createStreemshotRevisionWallItem
import pro.lanvario.sdk.internal.util.createStreemshotWallItem
import pro.lanvario.sdk.internal.util.generateWallItemId
import pro.lanvario.sdk.internal.wall.TypedWallItem

@SuppressLint("CheckResult")
internal class UploadManager(
        private val applicationContext: Context,
        private val appSid: String,
        private val baseUrl: String,
        private val queuedFileDao: QueuedFileDao
) : LanvarioKoinComponent {

    /**
     * Holds the DAO subscription opened in init.
     */
    private val compositeDisposable = CompositeDisposable()

    private val jobScheduler: JobScheduler by inject()
    private val uploadManagerServiceComponentName: ComponentName by inject()

    /**
     * Used for both subscribeOn and observeOn, so scan, the status update and the scheduling all
     * run one emission at a time, off the caller's thread.
     */
    private val uploadScheduler: Scheduler = Schedulers.single()

    /**
     * The scan has no seed, so the first emission passes through untouched with every flag false.
     * Every row already in the db at startup is therefore treated as new. Later, "previous" is
     * only the preceding emission, not all history. Example: emissions {a} then {a,b} schedule a,
     * then only b. If a row disappears and comes back, it is scheduled again.
     */
    init {
        // Runs before the subscription is opened. Scheduling under a fixed job id replaces any job
        // already held under that id, so repeated construction does not stack periodic jobs.
        startPeriodicUploadManagerService()

        // Schedules an upload job for every queued file that shows up in the db for the first time
        queuedFileDao.queuedFilesObservable().toObservable()
                .subscribeOn(uploadScheduler)
                .observeOn(uploadScheduler)
                .map { queuedFiles -> queuedFiles.map { NewQueuedFileWrapper(it, false) } }
                .map { wrappers -> wrappers.associateBy { it.queuedFile.id } }
                .scan { previous, current ->
                    // files already present in an earlier emission count as processed
                    current.mapValues { (id, wrapper) ->
                        wrapper.copy(previouslyProcessed = previous.containsKey(id))
                    }
                }
                .flatMapIterable { allFiles -> allFiles.values }
                .filter { fileWrapper -> fileWrapper.previouslyProcessed.not() }
                .map { fileWrapper ->
                    fileWrapper.queuedFile
                }
                .subscribeBy(
                        onError = { Log.e(TAG, "Error in UploadManager", it) },
                        onNext = { newQueuedFile -> startUploadManagerServiceJob(newQueuedFile) })
                .addTo(compositeDisposable)
    }

    /**
     * The returned Single is cold, so nothing is written or inserted until it is subscribed, and
     * the work runs on the subscriber's thread. Scheduling is not done here: the db insert makes
     * the DAO stream emit a new id, and init's subscription schedules the job.
     */
    fun queueStreemshot(
            streemshotRequest: TypedWallItem<WallItem, StreemshotRequest>,
            userSid: String,
            deviceSid: String,
            roomId: String,
            imageData: ByteArray,
            streemshot: WallItem.Streemshot
    ): Single<QueuedFile> {
        Log.d(TAG, "Starting streemshot request queueing")
        // Generated once per call, not per subscription, so subscribing the same Single twice
        // reuses this id. It names both the cache folder and the QueuedFile row, which ties the
        // row to its bytes.
        val fileId = generateWallItemId()
        return writeDataToFile(
                imageData = imageData, cacheDir = applicationContext.cacheDir,
                fileId = fileId, filename = QueuedFileType.STREEMSHOT.filename
        )
                .map {
                    // The size comes from the file just written, so it equals imageData.size. A
                    // 2048-byte array gives bytesTotal 2048.
                    createQueuedStreemshot(
                            id = fileId,
                            streemshotRequest = streemshotRequest,
                            userSid = userSid,
                            deviceSid = deviceSid,
                            roomId = roomId,
                            fileSizeBytes = it.length(),
                            streemshot = streemshot
                    )
                }
                .map { queuedFile ->
                    queuedFileDao.insertQueuedFile(queuedFile)
                    // Reached only if the write and the insert both succeeded. A failure in either
                    // step ends the Single with onError instead.
                    Log.d(TAG, "Wrote streemshot QueuedFile to db")
                    queuedFile
                }
    }

    private fun createQueuedStreemshot(
            id: String,
            streemshotRequest: TypedWallItem<WallItem, StreemshotRequest>,
            userSid: String,
            deviceSid: String,
            roomId: String,
            fileSizeBytes: Long,
            streemshot: WallItem.Streemshot
    ): QueuedFile {
        // One timestamp feeds both the wall item JSON and createdAt, so the two
        // always agree.
        val timestampMilliseconds = System.currentTimeMillis()
        // The streemshot id comes from the request's data, while the request item's own id is kept
        // separately as inResponseToWallItemId below.
        val wallItemJson = createStreemshotWallItem(
                streemshotRequest.data.streemshotId,
                userSid, deviceSid,
                timestamp(timestampMilliseconds),
                streemshot
        ).encodeToJsonString(UPLOAD_QUEUE_JSON_CONFIG)

        return QueuedFile(
                id = id,
                roomId = roomId,
                userSid = userSid,
                deviceSid = deviceSid,
                bytesTotal = fileSizeBytes,
                type = QueuedFileType.STREEMSHOT,
                wallItemJson = wallItemJson,
                appId = appSid,
                baseUrl = baseUrl,
                createdAt = timestampMilliseconds,
                inResponseToWallItemId = streemshotRequest.item.id
        )
    }

    /**
     * Follows the same write, build and insert path as queueStreemshot. arElements is passed
     * through unchanged and may be null.
     */
    fun queueStreemshotRevision(
            streemshotId: String,
            inResponseToWallItemId: String,
            userSid: String,
            deviceSid: String,
            roomId: String,
            arElements: List<ARElement>? = emptyList(),
            streemshotRevision: ByteArray
    ): Single<QueuedFile> {
        Log.d(TAG, "Starting streemshot revision request queueing")
        val fileId = generateWallItemId()
        return writeDataToFile(
                imageData = streemshotRevision, cacheDir = applicationContext.cacheDir,
                fileId = fileId, filename = QueuedFileType.STREEMSHOT_REVISION.filename
        ).map {
            createQueuedStreemshotRevision(
                    id = fileId,
                    inResponseToWallItemId = inResponseToWallItemId,
                    userSid = userSid,
                    deviceSid = deviceSid,
                    roomId = roomId,
                    fileSizeBytes = it.length(),
                    streemshotId = streemshotId,
                    arElements = arElements
            )
        }.map { queuedFile ->
            queuedFileDao.insertQueuedFile(queuedFile)
            Log.d(TAG, "Wrote streemshot revision QueuedFile to db")
            queuedFile
        }
    }

    private fun createQueuedStreemshotRevision(
            id: String,
            inResponseToWallItemId: String,
            userSid: String,
            deviceSid: String,
            roomId: String,
            fileSizeBytes: Long,
            streemshotId: String,
            arElements: List<ARElement>? = null
    ): QueuedFile {
        val timestampMilliseconds = System.currentTimeMillis()
        // Here the queued file's own id is the first argument, where the streemshot path passes
        // the request's streemshot id.
        val wallItemJson = createStreemshotRevisionWallItem(
                id, userSid,
                deviceSid,
                timestamp(timestampMilliseconds),
                arElements, "", streemshotId
        ).encodeToJsonString(UPLOAD_QUEUE_JSON_CONFIG)

        return QueuedFile(
                id = id,
                roomId = roomId,
                createdAt = timestampMilliseconds,
                userSid = userSid,
                deviceSid = deviceSid,
                bytesTotal = fileSizeBytes,
                type = QueuedFileType.STREEMSHOT_REVISION,
                wallItemJson = wallItemJson,
                appId = appSid,
                baseUrl = baseUrl,
                inResponseToWallItemId = inResponseToWallItemId
        )
    }

    private fun writeDataToFile(
            imageData: ByteArray,
            cacheDir: File,
            fileId: String,
            filename: String
    ): Single<File> {

        // fromCallable defers the folder creation and the write until subscription. Any
        // IOException thrown by writeBytes is delivered as onError. An existing file at the same
        // path is overwritten.
        return Single.fromCallable {
            // Path is "<fileId>/<filename>", e.g. id "abc" with filename "x.jpg" gives
            // "abc/x.jpg", where QueuedFile.absolutePath finds it. Files in cacheDir can be removed
            // by the system when storage runs low.
            val file = File(File(cacheDir, fileId).apply { mkdirs() }, filename)
            file.writeBytes(imageData)
            file
        }
    }

    /**
     * Runs on uploadScheduler for each id new to the stream. On startup this includes every
     * existing row, so all of them are reset to PENDING. If the status update makes the stream
     * emit again, that emission carries the same ids and is filtered out.
     */
    private fun startUploadManagerServiceJob(queuedFile: QueuedFile) {
        val extras = PersistableBundle()
        // The id travels in the job's extras under this key, because a PersistableBundle holds
        // only simple values like strings.
        extras.putString("QUEUED_FILE_ID", queuedFile.id)
        queuedFileDao.updateFileStatus(queuedFile.id, QueuedFileStatus.PENDING)
        // The job id is derived per file, so each queued file gets its own scheduled job.
        val jobInfo = UploadManagerService.createJobInfo(
                uploadManagerServiceComponentName = uploadManagerServiceComponentName,
                jobId = queuedFile.idToJobId(),
                bundle = extras
        )
        jobScheduler.schedule(jobInfo)
    }

    private fun startPeriodicUploadManagerService() {
        // Has no extras, which distinguishes it from the per-file jobs.
        val jobInfo = UploadManagerService.createJobInfo(
                uploadManagerServiceComponentName = uploadManagerServiceComponentName,
                jobId = UploadManagerService.PERIODIC_SERVICE_JOB_ID
        )
        jobScheduler.schedule(jobInfo)
    }

    /**
     * Pairs a row with the flag the scan sets. Rows start unflagged and are copied with the flag
     * set when their id was in the previous emission.
     */
    private data class NewQueuedFileWrapper(val queuedFile: QueuedFile, val previouslyProcessed: Boolean)

    companion object {
        private val TAG = UploadManager::class.java.simpleName
    }
}
