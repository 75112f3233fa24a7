/*
 * Uploads locally cached files recorded in the queued-file database as background jobs, then adds
 * a wall item that points at the uploaded copy. onStartJob moves work onto a new thread and picks
 * the periodic path or the single-file path by job id. Both paths run processQueuedFile, which
 * sets up Koin and a login if needed, gets a signed upload URL, uploads the file over HTTP on one
 * shared scheduler thread, and then adds the wall item. Each result updates the file's status in
 * the DAO, may delete the cached directory, and ends with jobFinished. Live subscriptions are held
 * in compositeDisposable so that onStopJob can cancel them.
 */
package pro.lanvario.sdk.internal.upload

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.os.PersistableBundle
import android.util.Log
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.deleteRecursively
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.koinApplication
import org.koin.ext.getOrCreateScope
import pro.lanvario.commons.model.proto.CreateSignedUploadUrlRequest
import pro.lanvario.commons.model.proto.CreateSignedUploadUrlResponse
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.SessionController
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.api.apiModule
import pro.lanvario.sdk.internal.auth.AuthPersister
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.di.StringValue
import pro.lanvario.sdk.internal.di.remoteLanvarioModule
import pro.lanvario.sdk.internal.di.roomModule
import pro.lanvario.sdk.internal.di.sdkModule
import pro.lanvario.sdk.internal.di.uploadModule
import pro.lanvario.sdk.internal.di.userWallModule
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.upload.db.QueuedFileDao
import pro.lanvario.sdk.internal.upload.db.QueuedFileDatabase
import pro.lanvario.sdk.internal.upload.model.QueuedFile
import pro.lanvario.sdk.internal.upload.model.QueuedFileStatus
import pro.lanvario.sdk.internal.upload.model.QueuedFileType
import pro.lanvario.sdk.internal.upload.model.absolutePath
import pro.lanvario.sdk.internal.upload.model.wallItem
import pro.lanvario.sdk.internal.util.RetryHttpRequest
import pro.lanvario.sdk.internal.util.duplicateStreemshotRevisionWallItem
import pro.lanvario.sdk.internal.util.duplicateStreemshotWallItem
import pro.lanvario.sdk.internal.wall.RoomWall

/**
 * The JobService that manages upload-related work
 */
internal class UploadManagerService : JobService(), LanvarioKoinComponent {

    /**
     * Holds the subscriptions from both the periodic and the single-file paths, so that clear() in
     * onStopJob disposes all of them at once.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Schedulers.single() is RxJava's shared single-thread scheduler, so the blocking uploads and
     * the wall lookups that follow them run one at a time, in the order they are queued.
     */
    private val uploadScheduler = Schedulers.single()

    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            Log.d(TAG, "Preparing to start a job")
            // Logs every extra the job was scheduled with; periodic jobs usually carry none, so
            // the loop may do nothing.
            params.extras.keySet().forEach { key ->
                Log.d(TAG, "Job param $key: ${params.extras[key]}")
            }

            // The DAO is fetched on the worker thread and passed down to every later step instead
            // of being looked up again.
            val queuedFileDao = QueuedFileDatabase.getInstance(this).queuedFileDao()
            // Any job id other than PERIODIC_SERVICE_JOB_ID is treated as a single-file job that
            // is expected to carry QUEUED_FILE_ID in its extras.
            when (params.jobId) {
                PERIODIC_SERVICE_JOB_ID -> startPeriodicJob(queuedFileDao, params)
                else -> startSingleFileJob(queuedFileDao, params)
            }
        }.start()

        // Returning true means that background processing is happening and we need to wait for jobFinished().
        return true
    }

    private fun startPeriodicJob(queuedFileDao: QueuedFileDao, params: JobParameters) {
        Log.d(TAG, "Starting periodic job")
        // Counts the uploads still in flight, and the job is finished when it reaches zero. For
        // example, with three files where one fails with a retryable error, the third completion
        // brings it to 0 and calls jobFinished(params, true).
        val remaining = AtomicInteger()
        // Becomes true once any file gets a retryable error, so that the final jobFinished asks
        // the system to reschedule the periodic job.
        val anyRetry = AtomicBoolean(false)

        queuedFileDao.queuedFiles()
            .filter { it.status == QueuedFileStatus.RETRY }
            .filter { queuedFile ->
                val now = System.currentTimeMillis()

                // Only retry files whose last attempt was more than 5 hours ago
                val ageCriteriaMet = now - queuedFile.timeOfLastTryInMilliseconds > 18_000_000L

                // The MAXIMUM_JOB_AGE_MS check is only reached for RETRY files that are past the
                // spacing window, so a file older than four days stays RETRY until a run in which
                // its last try is more than 5 hours back.
                if (ageCriteriaMet) {
                    // Fail the upload if the queued file has become too old to keep retrying.
                    if (now - queuedFile.createdAt > MAXIMUM_JOB_AGE_MS) {
                        Log.d(TAG, "Queued file is too old to keep retrying; setting it to ERROR: ${queuedFile.id}")
                        queuedFileDao.updateFileStatus(queuedFile.id, QueuedFileStatus.ERROR)

                        // A file that is given up on loses its cached copy; only files that remain
                        // RETRY keep theirs for a later pass.
                        deleteCachedFileAndParent(queuedFile)

                        // Return false to make sure we don't upload this file
                        false
                    } else {
                        Log.d(TAG, "Found queued file to process in periodic job: ${queuedFile.id}")

                        // Return true to make it to the next step: processing the file.
                        true
                    }
                } else {
                    Log.d(TAG, "Queued file is not yet old enough to be processed in periodic job: ${queuedFile.id}")
                    false
                }
            }
            .also { files ->
                remaining.set(files.size)
                // If no file qualifies, the job ends here without a reschedule request; the
                // forEach that follows then has nothing to iterate.
                if (files.isEmpty()) jobFinished(params, false)
            }
            .forEach { queuedFile ->
                processQueuedFile(queuedFile, queuedFileDao).subscribeBy(
                    onError = { error ->
                        // If we have an error that should eventually be fixed, we should retry.
                        // Otherwise, we need to give up immediately because we encountered an unrecoverable error.
                        val shouldRetry = if (error is UploadManagerException) error.shouldRetry else true

                        LanvarioLog.logError(TAG, "Error processing queued file ${queuedFile.id} during periodic job",
                            error)

                        queuedFileDao.updateFileStatus(queuedFile.id,
                            if (shouldRetry) QueuedFileStatus.RETRY else QueuedFileStatus.ERROR,
                            System.currentTimeMillis())

                        if (!shouldRetry) {
                            // An unrecoverable error deletes the cached copy, while a retryable
                            // one keeps it on disk for the next daily run.
                            deleteCachedFileAndParent(queuedFile)
                        }
                        if (shouldRetry) anyRetry.set(true)
                        if (remaining.decrementAndGet() == 0) jobFinished(params, anyRetry.get())
                    },
                    onSuccess = { processedFile ->
                        Log.d(TAG, "Finished processing queued file ${processedFile.id} during periodic job")
                        deleteCachedFileAndParent(queuedFile)

                        if (remaining.decrementAndGet() == 0) jobFinished(params, anyRetry.get())
                    }
                ).addTo(compositeDisposable)
            }
    }

    private fun startSingleFileJob(queuedFileDao: QueuedFileDao, params: JobParameters) {
        Log.d(TAG, "Starting pending job")

        // Process a single queued file
        val queuedFileId = params.extras.getString(QUEUED_FILE_ID)
        // When the extras have no QUEUED_FILE_ID, neither branch below runs, so this path calls
        // nothing further.
        if (queuedFileId != null) {
            val queuedFile = queuedFileDao.queuedFile(queuedFileId)
            if (queuedFile != null) {
                // Only files waiting for an upload are processed; UPLOADING, UPLOADED or ERROR
                // rows end the job with no reschedule request.
                if (queuedFile.status == QueuedFileStatus.PENDING || queuedFile.status == QueuedFileStatus.RETRY) {
                    // On a retryable error, jobFinished(params, true) reschedules using the
                    // 10-second exponential backoff that createJobInfo set for jobs with extras.
                    processQueuedFile(queuedFile, queuedFileDao).subscribeBy(
                        onError = { error ->
                            // If we have an error that should eventually be fixed, we should retry.
                            // Otherwise, we need to give up immediately because we encountered an unrecoverable error.
                            val shouldRetry = if (error is UploadManagerException) error.shouldRetry else true

                            LanvarioLog.logError(TAG, "Error processing queued file", error)

                            queuedFileDao.updateFileStatus(queuedFile.id,
                                if (shouldRetry) QueuedFileStatus.RETRY else QueuedFileStatus.ERROR,
                                System.currentTimeMillis())

                            if (!shouldRetry) {
                                deleteCachedFileAndParent(queuedFile)
                            }
                            jobFinished(params, shouldRetry)
                        },
                        onSuccess = { processedFile ->
                            Log.d(TAG, "Finished processing queued file ${processedFile.id}")
                            deleteCachedFileAndParent(queuedFile)

                            jobFinished(params, false)
                        }
                    ).addTo(compositeDisposable)
                } else {
                    // The file is in a state this job does not handle, so the job ends with no
                    // reschedule request.
                    jobFinished(params, false)
                }
            } else {
                LanvarioLog.logError(TAG, "QueuedFile $queuedFileId not found in database")
                // A missing row cannot recover, so the job ends without a reschedule request.
                jobFinished(params, false)
            }
        }
    }

    /**
     * The main upload workflow
     */
    private fun processQueuedFile(queuedFile: QueuedFile, queuedFileDao: QueuedFileDao): Single<QueuedFile> =
        initializeForQueuedFile(queuedFile).andThen(
            createSignedUploadUrl(queuedFile)
                .observeOn(uploadScheduler)
                .flatMap { response ->
                    Log.d(TAG, "Pending job got storage URL ${response.storageUrl}")
                    // The file goes to the upload URL, but only the storage URL goes on to the
                    // next step, where it is put into the duplicated wall item.
                    uploadFile(queuedFile.id, queuedFileDao, response.uploadUrl)
                        .andThen(Single.just(response.storageUrl))
                }
                .flatMap { storageUrl ->
                    val fulfillment = when (queuedFile.type) {
                        // The wall item stored with the queued file is copied with the new storage
                        // URL.
                        QueuedFileType.STREEMSHOT -> duplicateStreemshotWallItem(queuedFile.wallItem(), storageUrl)
                        QueuedFileType.STREEMSHOT_REVISION ->
                            duplicateStreemshotRevisionWallItem(queuedFile.wallItem(), storageUrl)
                        QueuedFileType.RECORDING -> TODO()
                    }
                    // The Single emits the original queued file, which the callers pass to their
                    // onSuccess handlers.
                    addWallItem(queuedFile, fulfillment)
                }
        )

    override fun onStopJob(params: JobParameters): Boolean {
        // This cancels every in-flight upload chain of this service instance. The cleared
        // CompositeDisposable still accepts chains added by later jobs.
        compositeDisposable.clear()

        // Returning true asks the system to reschedule the stopped job.
        return true
    }

    /**
     * Create a signed upload URL that we can use to upload our file to storage
     */
    private fun createSignedUploadUrl(
        queuedFile: QueuedFile
    ): Single<CreateSignedUploadUrlResponse> {
        // Resolved from the Koin app that initializeForQueuedFile set up or reused.
        val lanvarioApi: LanvarioApi = getKoin().get()
        val uploadType = queuedFile.type.uploadType
        val filename = queuedFile.type.filename

        // The request names the file's upload type and filename (both taken from its
        // QueuedFileType), its room id and its own id, and the call is composed with the
        // RetryHttpRequest transformer.
        return lanvarioApi.createSignedUploadUrl(CreateSignedUploadUrlRequest(
            uploadType,
            queuedFile.roomId,
            queuedFile.id,
            filename
        ))
            .compose(RetryHttpRequest())
    }

    /**
     * Set up the Koin components for the queued file if none exist yet, and log the user in if there is no access
     * token.
     */
    @Synchronized
    private fun initializeForQueuedFile(queuedFile: QueuedFile): Completable {
        // @Synchronized keeps two job threads from each creating a Koin app. When one already
        // exists it is reused, so its baseUrl and appId stay the ones from the queued file that
        // first created it.
        val koinApp = getKoinAppOrNull() ?: run {
            koinApplication {
                modules(apiModule, sdkModule, roomModule, remoteLanvarioModule, uploadModule, userWallModule)
            }.also { app ->
                app.androidContext(application)
                // Declared under named qualifiers so that the modules can resolve the server base
                // URL and app id for this process without the host app's normal setup.
                app.koin.declare(queuedFile.baseUrl, named("baseUrl"))
                app.koin.declare(queuedFile.appId, named("appId"))
                setKoinApp(app)
            }
        }

        val koin = koinApp.koin
        // The token is checked when the chain is built, not when it is subscribed to.
        return if (koin.get<AuthPersister>().getAccessToken().isNullOrBlank()) {
            // If we do need to log in, let's attempt it with our current component.
            Log.d(TAG, "Logging in user in UploadManagerService")
            // An empty result from the login call means no user was identified, which becomes a
            // retryable error so the file stays RETRY.
            koin.get<SessionController>().authenticateAndLoginAfterRestart()
                .isEmpty
                .flatMapCompletable { isEmpty ->
                    if (isEmpty) {
                        Completable.error(UploadManagerException("Failed to log in user in UploadManagerService",
                            shouldRetry = true))
                    } else {
                        Log.d(TAG, "Identified user")
                        Completable.complete()
                    }
                }
        } else {
            Completable.complete()
        }
    }

    /**
     * Upload the [QueuedFile] identified by [queuedFileId] to the signed URL with OkHttp.
     */
    private fun uploadFile(
        queuedFileId: String,
        queuedFileDao: QueuedFileDao,
        signedUrl: String
    ): Completable = try {
        // The row is read again by id, so the status and path come from the database at upload
        // time rather than from the object passed to processQueuedFile.
        val queuedFile = queuedFileDao.queuedFile(queuedFileId)

        if (queuedFile != null) {
            // The cached file's path is resolved under this service's cacheDir;
            // deleteCachedFileAndParent resolves the same path.
            val file = File(queuedFile.absolutePath(cacheDir))
            // asRequestBody opens the file only when the body is written during execute, so a
            // missing file shows up there as FileNotFoundException and is caught below.
            val request: Request = Request.Builder()
                .url(signedUrl)
                .put(file.asRequestBody(
                    queuedFile.type.mediaTypeString.toMediaType()
                ))
                .build()

            // The row is marked UPLOADING before the request, and on failure the callers overwrite
            // that with RETRY or ERROR.
            queuedFileDao.updateFileStatus(queuedFileId, QueuedFileStatus.UPLOADING)

            @Suppress("BlockingMethodInNonBlockingContext")
            OkHttpClient().newCall(request).execute().use { response ->
                when (response.code) {
                    // Only status 200 counts as success; every other code, 201 and 204 included,
                    // becomes a retryable error.
                    200 -> {
                        Log.d(TAG, "Uploaded queued file from temp file")
                        queuedFileDao.updateFileStatus(queuedFile.id, QueuedFileStatus.UPLOADED)
                        Completable.complete()
                    }
                    else -> Completable.error(
                        UploadManagerException("Unexpected response while uploading queued file: $response",
                            shouldRetry = true)
                    )
                }
            }
        } else {
            // A row that is gone cannot be retried, so this error is marked as not retryable.
            Completable.error(UploadManagerException("QueuedFile $queuedFileId not found in database",
                shouldRetry = false))
        }
    } catch (error: Exception) {
        // Describe the failure and decide whether the upload should be retried.
        val uploadError = when (error) {
            is FileNotFoundException -> UploadManagerException(
                "Unable to upload $queuedFileId because file does not exist",
                shouldRetry = false,
                error
            )
            is IllegalArgumentException -> UploadManagerException(
                "Unable to upload $queuedFileId with upload url",
                shouldRetry = true,
                error
            )
            else -> UploadManagerException(
                "Unable to upload $queuedFileId due to unexpected error",
                shouldRetry = true,
                error
            )
        }

        Completable.error(uploadError)
    }

    /**
     * Delete the cached file together with its parent directory.
     */
    internal fun deleteCachedFileAndParent(queuedFile: QueuedFile) {
        // Exceptions are logged and never rethrown, because callers invoke this inside onError and
        // onSuccess right before jobFinished, which must still run.
        try {
            val absoluteFilePath = queuedFile.absolutePath(cacheDir)
            val parentDirectory = File(absoluteFilePath).parentFile

            // The whole parent directory is removed, including any other files in it. A path with
            // no parent gives false and is logged as a failure.
            val recursivelyDeleted = parentDirectory?.deleteRecursively() ?: false

            if (recursivelyDeleted) {
                Log.d(TAG, "Deleted temp queued file after fulfillment")
            } else {
                LanvarioLog.logError(TAG, "Unable to delete temp queued file after fulfillment")
            }
        } catch (error: Exception) {
            LanvarioLog.logError(TAG, "Error deleting temp queued file after fulfillment", error)
        }
    }

    /**
     * Fulfill the original [QueuedFile] with the [wallItem] provided
     */
    private fun addWallItem(queuedFile: QueuedFile, wallItem: WallItem): Single<QueuedFile> {
        // Set only when a scope is created just for this upload
        var newRoomScope: Scope? = null
        // A ROOM scope for the same room is reused. When the scope belongs to another room or
        // there is no scope, an UploadWallClient for this room creates a temporary scope, which is
        // remembered so it can be closed afterwards.
        val lanvarioWall: Single<RoomWall> =
            getKoin().getScopeOrNull(pro.lanvario.sdk.internal.di.Scope.ROOM.name)?.let { roomScope ->
                val roomSid = roomScope.get<String>(qualifier = StringValue.ROOM_SID)
                // Re-use our room component if it corresponds to the room we care about
                if (roomSid == queuedFile.roomId) {
                    // Reuses the RoomWall already bound in the existing room scope; newRoomScope
                    // stays null, so doFinally does not close the shared scope.
                    Single.just(roomScope.get())
                } else {
                    // Or get out a new room component
                    val scopeClient = getKoin().get<UploadWallClient> {
                        // The room id is passed as the Koin parameter, so the new client is tied
                        // to the queued file's room.
                        parametersOf(queuedFile.roomId)
                    }
                    newRoomScope = scopeClient.getOrCreateScope(getKoin())
                    scopeClient.lanvarioWall(uploadScheduler)
                }
            } ?: run {
                val scopeClient = getKoin().get<UploadWallClient> {
                    parametersOf(queuedFile.roomId)
                }
                newRoomScope = scopeClient.getOrCreateScope(getKoin())
                scopeClient.lanvarioWall(uploadScheduler)
            }

        // The value returned by add is ignored; the chain emits the queued file, and doFinally
        // closes a temporary scope on success, on error or on dispose.
        return lanvarioWall.flatMap { wall ->
            wall.add(wallItem)
            Single.just(queuedFile)
        }.doFinally {
            // If this was a new room scope, we need to make sure we destroy it
            newRoomScope?.close()
        }
    }

    /**
     * shouldRetry tells the callers whether to store RETRY or ERROR. Throwables of any other type
     * are treated as retryable.
     */
    internal class UploadManagerException(
        message: String? = null,
        val shouldRetry: Boolean,
        cause: Throwable? = null
    ) : Exception(message, cause)

    companion object {
        internal val TAG: String = UploadManagerService::class.java.simpleName

        /**
         * The same id is used to schedule the periodic job and to route it in onStartJob.
         */
        const val PERIODIC_SERVICE_JOB_ID: Int = 57123344
        /**
         * Key in the job extras that holds the id of the queued-file row to upload.
         */
        const val QUEUED_FILE_ID = "QUEUED_FILE_ID"

        /**
         * 10 s is 10,000 ms, the first backoff delay for single-file jobs, which grows
         * exponentially after that.
         */
        private val INITIAL_BACKOFF_MS: Long = TimeUnit.SECONDS.toMillis(10)
        /**
         * 1 h is 3,600,000 ms, the first backoff delay when the periodic job asks for a
         * reschedule.
         */
        private val INITIAL_BACKOFF_PERIODIC_MS: Long = TimeUnit.HOURS.toMillis(1)
        private val ONE_DAY_INTERVAL_MS: Long = TimeUnit.DAYS.toMillis(1)
        /**
         * 4 days is 345,600,000 ms, measured from createdAt, after which a RETRY file is marked
         * ERROR.
         */
        private val MAXIMUM_JOB_AGE_MS: Long = TimeUnit.DAYS.toMillis(4)

        /**
         * Create a JobInfo that works for either periodic jobs or single-file jobs
         */
        fun createJobInfo(
            uploadManagerServiceComponentName: ComponentName,
            jobId: Int,
            bundle: PersistableBundle? = null
        ): JobInfo {
            // Every job requires some network connection, with no limit on its type.
            val builder = JobInfo.Builder(jobId, uploadManagerServiceComponentName)
                // Only retry when we have the network
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

            // Only the periodic job repeats daily and is persisted across reboots; single-file
            // jobs are never marked persisted here.
            if (jobId == PERIODIC_SERVICE_JOB_ID) {
                builder.apply {
                    setPeriodic(ONE_DAY_INTERVAL_MS) // once per day

                    // Be persisted so we don't lose retries on device reboot
                    setBackoffCriteria(INITIAL_BACKOFF_PERIODIC_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    setPersisted(true)
                }
            }

            // We should only have extras if we register a single-file JobInfo (plus these criteria)
            bundle?.let {
                // A bundle adds extras and a 10-second backoff. If it is given with the periodic
                // id, this backoff call runs second and replaces the one-hour backoff.
                builder.apply {
                    setExtras(it)
                    setBackoffCriteria(INITIAL_BACKOFF_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                }
            }
            return builder.build()
        }
    }
}
