/*
 * Tests the upload path end to end. A streemshot queued through UploadManager is copied into the
 * app's cache folder and stored as a row in the queued-file database, and a JobScheduler job
 * carrying its id is scheduled. Running that job through UploadManagerService uploads the bytes,
 * marks the row UPLOADED, deletes the cached folder and puts the streemshot on the room wall. The
 * second test runs the periodic sweep job after rewriting time stamps in the database, to check
 * which rows are retried, given up or failed. Both tests share the queued-file DAO, always reached
 * on a worker thread. The queue is emptied before and after each test, and every wall opened is
 * disconnected.
 */
package pro.lanvario.sdk

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.os.PersistableBundle
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pro.lanvario.commons.model.proto.LanvarioRoomCredentials
import pro.lanvario.commons.model.proto.User
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.LanvarioImpl
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.model.CurrentUser
import pro.lanvario.sdk.internal.upload.UploadManager
import pro.lanvario.sdk.internal.upload.UploadManagerService
import pro.lanvario.sdk.internal.upload.db.QueuedFileDao
import pro.lanvario.sdk.internal.upload.db.QueuedFileDatabase
import pro.lanvario.sdk.internal.upload.model.QueuedFile
import pro.lanvario.sdk.internal.upload.model.QueuedFileStatus
import pro.lanvario.sdk.internal.upload.model.idToJobId
import pro.lanvario.sdk.internal.wall.RoomSyncClientProvider
import pro.lanvario.sdk.internal.wall.RoomWall
import pro.lanvario.sdk.internal.wall.TwilioRoomWallSync
import pro.lanvario.sdk.internal.wall.TypedWallItem
import pro.lanvario.sdk.testing.SdkTest

/**
 * Streemshot uploads (J36): a file queued by the UploadManager is uploaded by the
 * UploadManagerService job to a signed URL of the backend stand-in, and the streemshot, with its
 * storage URL, is put on the room wall (Twilio Sync stand-in); the daily sweep's 5-hour and
 * 4-day rules and the errors that are not retried.
 */
@RunWith(RobolectricTestRunner::class)
internal class LanvarioUploadTest : SdkTest() {

    /**
     * A new anonymous LanvarioKoinComponent is made on each read, so the Koin instance in use at
     * that moment is returned rather than one captured when the test object is built.
     */
    private val koin get() = object : LanvarioKoinComponent {}.getKoin()
    private val jobScheduler get() = application.getSystemService(JobScheduler::class.java)
    /**
     * Read again on every access, so each call goes through QueuedFileDatabase.getInstance for the
     * current application.
     */
    private val dao: QueuedFileDao get() = QueuedFileDatabase.getInstance(application).queuedFileDao()
    /**
     * Every wall opened by otherParticipantsWall is kept here, so disconnectWalls can close it
     * after the test.
     */
    private val walls = mutableListOf<RoomWall>()

    /** Room does not query on the main thread. */
    private fun <T> onWorker(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /**
     * Yields null when no row has this id. Polls compare the result with a wanted status, so a
     * missing row counts as not reached yet.
     */
    private fun status(id: String) = onWorker { dao.queuedFile(id)?.status }

    /**
     * Rows left by an earlier test would otherwise still be in the database, where status polls
     * and sweep runs would see them.
     */
    @Before
    fun emptyQueue() = onWorker { dao.queuedFiles().forEach { dao.deleteQueuedFile(it) } }

    @After
    fun disconnectWalls() {
        // The walls are closed first, then the queue is emptied the same way as before each test.
        walls.forEach { it.disconnect() }
        emptyQueue()
    }

    /**
     * Holds the user, device sid and room credentials that every queue, path and wall helper
     * needs.
     */
    private class Session(val user: User, val deviceSid: String, val room: LanvarioRoomCredentials)

    /**
     * Logs in as "ext-1", fails the test unless the result is LoggedIn, then blocks for the
     * current device sid and for a newly created room.
     */
    private fun loginAndCreateRoom(): Session {
        assertEquals(Lanvario.LoginCompletionResult.LoggedIn, loginWithUserId("ext-1"))
        val sessionController = (Lanvario.get() as LanvarioImpl).sessionController
        return Session(
            (currentUser as CurrentUser.LoggedIn).user,
            sessionController.device.blockingFirst().sid,
            sessionController.createRoom().blockingGet()
        )
    }

    /**
     * Builds a StreemshotRequest wall item owned by "pro" that asks this session's user and
     * device, and queues a Streemshot answering requestId. The work is subscribed on the io
     * scheduler while the test thread blocks for the resulting QueuedFile.
     */
    private fun queueStreemshot(session: Session, requestId: String, streemshotId: String): QueuedFile {
        val request = WallItem.StreemshotRequest(streemshotId, session.user.sid, session.deviceSid)
        return koin.get<UploadManager>().queueStreemshot(
            TypedWallItem(
                WallItem(id = requestId, ownerUserId = "pro", ownerDeviceId = "pro-device",
                    type = WallItem.Type.StreemshotRequest(request)),
                request
            ),
            session.user.sid, session.deviceSid, session.room.roomSid, JPEG,
            WallItem.Streemshot(inResponseToWallItemId = requestId)
        ).subscribeOn(Schedulers.io()).blockingGet()
    }

    /** The job that the UploadManager scheduled for [queuedFile], once it is PENDING. */
    private fun scheduledJob(queuedFile: QueuedFile): JobInfo {
        // Both conditions must hold before the job is run: the job is pending in JobScheduler
        // under the id derived from the queued file, and the row's status is PENDING.
        waitUntil {
            jobScheduler.getPendingJob(queuedFile.idToJobId()) != null &&
                status(queuedFile.id) == QueuedFileStatus.PENDING
        }
        // The job is read again after the wait. The non-null assertion holds because the wait
        // condition has already seen it pending.
        return jobScheduler.getPendingJob(queuedFile.idToJobId())!!
    }

    /**
     * Robolectric creates and binds the service, and the returned instance is what runJob drives.
     */
    private fun startService(): UploadManagerService =
        Robolectric.buildService(UploadManagerService::class.java).create().bind().get()

    /**
     * Gives the expected storage key. For example, room "RM1" and queued id "q1" give
     * "/storage/streemshot/acme/RM1/q1/streemshot.jpg".
     */
    private fun storagePath(session: Session, queuedFile: QueuedFile) =
        "/storage/streemshot/acme/${session.room.roomSid}/${queuedFile.id}/streemshot.jpg"

    /**
     * Opens a second RoomWall on the same room sid and token, as another participant would. The
     * trampoline scheduler runs its work on the calling thread.
     */
    private fun otherParticipantsWall(session: Session) = RoomWall(
        TwilioRoomWallSync(
            RoomSyncClientProvider(application, session.room.roomSid, session.room.token),
            Schedulers.trampoline()
        )
    ).also { walls += it }

    /**
     * Takes a snapshot of the items currently on the wall and returns the one with this id, or
     * null when there is none.
     */
    private fun RoomWall.item(id: String) = currentItems.toList().blockingGet().firstOrNull { it.id == id }

    @Test
    fun `a queued streemshot is uploaded by its job and reaches the room wall with its storage URL`() {
        val session = loginAndCreateRoom()
        // The periodic sweep job is already pending once the session exists, and the test fails if
        // it is not.
        val periodic = jobScheduler.getPendingJob(UploadManagerService.PERIODIC_SERVICE_JOB_ID)!!
        assertTrue(periodic.isPeriodic && periodic.isPersisted)
        assertEquals(TimeUnit.DAYS.toMillis(1), periodic.intervalMillis)

        val queued = queueStreemshot(session, "ssr_1", "ss_1")
        // The cached copy lives at cacheDir/<queued id>/streemshot.jpg, and it must hold exactly
        // the queued bytes.
        val cached = File(application.cacheDir, "${queued.id}/streemshot.jpg")
        assertArrayEquals(JPEG, cached.readBytes())
        val job = scheduledJob(queued)
        assertEquals(queued.id, job.extras.getString(UploadManagerService.QUEUED_FILE_ID))
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)

        runJob(startService(), job.id, job.extras)
        // The upload only counts as done once the row is UPLOADED and the folder that held the
        // cached copy has been removed.
        waitUntil { status(queued.id) == QueuedFileStatus.UPLOADED && !cached.parentFile!!.exists() }
        val stored = backend.inspect { files[storagePath(session, queued)] }!!
        assertArrayEquals(JPEG, stored.bytes)
        assertEquals("image/jpeg", stored.contentType)
        // containsAll is used, so other backend requests and the order of requests do not affect
        // the check.
        assertTrue(backend.inspect { requests }.containsAll(listOf(
            "POST /v1/uploads/signed-url", "POST /v1/rooms/${session.room.roomSid}/participants/${session.user.sid}/tokens"
        )))

        val wall = otherParticipantsWall(session)
        waitUntil { wall.item("ss_1") != null }
        val streemshot = wall.item("ss_1")!!
        assertEquals(session.user.sid, streemshot.ownerUserId)
        assertEquals("ssr_1", streemshot.streemshot!!.inResponseToWallItemId)
        // The storage URL on the wall is the backend's base URL followed by the same storage path
        // the file was written to.
        assertEquals(backend.baseUrl + storagePath(session, queued), streemshot.streemshot!!.storageUrl)
    }

    @Test
    fun `a failed try is retried by the daily sweep after 5 hours, a file queued over 4 days ago is given up, a missing file is not retried`() {
        val session = loginAndCreateRoom()
        // One service instance handles every job run in this test, including the sweeps.
        val service = startService()
        val retried = queueStreemshot(session, "ssr_1", "ss_1")
        val tooOld = queueStreemshot(session, "ssr_2", "ss_2")
        val retriedJob = scheduledJob(retried)
        scheduledJob(tooOld)

        // Without a login the job fails in a way that is retried: RETRY, and the file is kept.
        (Lanvario.get() as LanvarioImpl).sessionController.logout()
        // The job is run with the extras it was scheduled with, so it carries the queued file's
        // id.
        runJob(service, retriedJob.id, retriedJob.extras)
        waitUntil { status(retried.id) == QueuedFileStatus.RETRY }
        assertTrue(File(application.cacheDir, "${retried.id}/streemshot.jpg").exists())

        // The sweep leaves a file whose last try is less than 5 hours old.
        assertEquals(Lanvario.LoginCompletionResult.LoggedIn, loginWithUserId("ext-1"))
        // The bundle is empty, so the sweep run has no QUEUED_FILE_ID and must find its work in
        // the database.
        val sweep = PersistableBundle()
        runJob(service, UploadManagerService.PERIODIC_SERVICE_JOB_ID, sweep)
        // A fixed wait is used because the check here is that nothing changes, so there is no
        // state to poll for.
        Thread.sleep(500)
        assertEquals(QueuedFileStatus.RETRY, status(retried.id))
        assertNull(backend.inspect { files[storagePath(session, retried)] })

        // Later: the first file is uploaded, the one queued 5 days ago is set to ERROR unsent.
        val sixHoursAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(6)
        // Six hours is past the 5-hour rule for both rows. tooOld is also given a creation time 5
        // days back, which is past the 4-day rule.
        onWorker {
            dao.updateTimeOfLastTryInMilliseconds(retried.id, sixHoursAgo)
            // The copy keeps tooOld's id and all other fields, and changes only its status,
            // creation time and last-try time.
            dao.insertQueuedFile(dao.queuedFile(tooOld.id)!!.copy(
                status = QueuedFileStatus.RETRY,
                createdAt = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(5),
                timeOfLastTryInMilliseconds = sixHoursAgo
            ))
        }
        runJob(service, UploadManagerService.PERIODIC_SERVICE_JOB_ID, sweep)
        waitUntil { status(retried.id) == QueuedFileStatus.UPLOADED && status(tooOld.id) == QueuedFileStatus.ERROR }
        // Deleting the cached folder is waited for separately from the status change.
        waitUntil { !File(application.cacheDir, retried.id).exists() }
        // tooOld's cached folder is expected to be gone as soon as its row reads ERROR, so it is
        // asserted without waiting.
        assertFalse(File(application.cacheDir, tooOld.id).exists())
        assertArrayEquals(JPEG, backend.inspect { files[storagePath(session, retried)] }!!.bytes)
        assertNull(backend.inspect { files[storagePath(session, tooOld)] })
        val wall = otherParticipantsWall(session)
        waitUntil { wall.item("ss_1") != null }
        // ss_1 has reached this wall, and ss_2 is still absent, so the given-up file was never
        // posted.
        assertNull(wall.item("ss_2"))

        // A queued file whose cached copy is gone ends in ERROR.
        val missing = queueStreemshot(session, "ssr_3", "ss_3")
        val missingJob = scheduledJob(missing)
        // The cached folder is deleted after the job is scheduled but before it runs, so the job
        // finds its row without a file.
        File(application.cacheDir, missing.id).deleteRecursively()
        runJob(service, missingJob.id, missingJob.extras)
        waitUntil { status(missing.id) == QueuedFileStatus.ERROR }
    }

    private companion object {
        /**
         * These exact bytes are written to the cache and compared byte for byte with the cached
         * copy and the stored upload.
         */
        val JPEG = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
    }
}
