package pro.lanvario.sdk

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pro.lanvario.sdk.internal.LanvarioImpl
import pro.lanvario.sdk.internal.model.CurrentUser
import pro.lanvario.sdk.internal.ui.CallControlFragment
import pro.lanvario.sdk.internal.ui.RoomFragment
import pro.lanvario.stubs.backend.LanvarioBackend
import pro.lanvario.stubs.backend.writeWalls
import java.util.concurrent.TimeUnit

/** The session: the room activity the SDK opens, its call controls and what reaches the other participant. */
@RunWith(RobolectricTestRunner::class)
internal class LanvarioSessionTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val backend = LanvarioBackend()
    private lateinit var lanvario: Lanvario

    @Before
    fun startSdk() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        backend.start()
        backend.installTrust()
        backend.writeWalls(application)
        backend.registerCompany("acme", "Acme")
        val app = backend.registerApp("acme", application.packageName, "s3cret")
        lanvario = Lanvario.initialize(Lanvario.Configuration(application, app.sid, "s3cret", Lanvario.Environment(backend.domain)))
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stopSdk() {
        Lanvario.shutdown()
        backend.close()
    }

    private fun login(userId: String) {
        var done = false
        lanvario.login(Lanvario.UserProfile.builder(Lanvario.User.withUserId(userId), true).name(userId).build()) { done = true }
        waitUntil { done }
        check((Lanvario.get() as LanvarioImpl).sessionController.currentUser.blockingFirst() is CurrentUser.LoggedIn)
    }

    /** Starts a session from a host activity and opens the room activity with the Intent the SDK started. */
    private fun startSession(config: Lanvario.SessionConfig, participant: Lanvario.ParticipantRequest? = null): ActivityController<LanvarioRoomActivity> {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val errors = mutableListOf<Throwable>()
        lanvario.startLanvarioActivity(host, config, participant) { errors += it }
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(pro.lanvario.sdk.internal.LanvarioImpl.LANVARIO_ROOM_REQUEST, started.requestCode)
        waitUntil { errors.isNotEmpty() || (Lanvario.get() as LanvarioImpl).sessionController.roomSetupState.blockingFirst() is pro.lanvario.sdk.internal.model.RoomSetupState.Setup }
        android.provider.Settings.Global.putFloat(application.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        val room = Robolectric.buildActivity(LanvarioRoomActivity::class.java, started.intent).setup()
        val logo = room.get().findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.lanvarioLogoAnimation)
        // Robolectric never shows the window to the logo's drawable, so its animation would wait for that forever.
        try { waitUntil { logo.drawable?.setVisible(true, false); errors.isNotEmpty() || room.get().roomFragment()?.callControls() != null } } catch (e: IllegalStateException) {
            throw IllegalStateException("${e.message} logo composition=${logo.composition} animating=${logo.isAnimating} shown=${logo.isShown} visible=${logo.visibility} frag=${room.get().roomFragment()} errors=$errors")
        }
        assertEquals(emptyList<Throwable>(), errors)
        return room
    }

    private fun FragmentActivity.roomFragment() =
        supportFragmentManager.fragments.filterIsInstance<RoomFragment>().firstOrNull()

    private fun RoomFragment.callControls() =
        childFragmentManager.fragments.filterIsInstance<CallControlFragment>().firstOrNull()

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            check(System.currentTimeMillis() < end) {
                "Timed out in " + (Lanvario.get() as LanvarioImpl).sessionController.roomSetupState.blockingFirst()
            }
            Thread.sleep(10)
        }
    }

    @Test
    fun `a session started alone opens the room with its call controls`() {
        login("expert")
        val room = startSession(Lanvario.SessionConfig.REMOTE_PRO)
        assertTrue(backend.inspect { rooms.isNotEmpty() })
        assertTrue(room.get().roomFragment()!!.callControls()!!.isResumed)
    }

    /** The exit code that the host reads from the finished room activity's result. */
    private fun exitCodeOf(room: ActivityController<LanvarioRoomActivity>): String? {
        waitUntil { room.get().isFinishing }
        val shadow = shadowOf(room.get())
        return lanvario.getExitCode(LanvarioImpl.LANVARIO_ROOM_REQUEST, shadow.resultCode, shadow.resultIntent)
    }

    private fun ActivityController<LanvarioRoomActivity>.click(id: Int) {
        get().findViewById<android.view.View>(id).performClick()
    }

    @Test
    fun `hang up leaves the room and ends with the exit code`() {
        login("expert")
        val room = startSession(Lanvario.SessionConfig.REMOTE_PRO)
        room.click(R.id.endCallButton)
        assertEquals(Lanvario.EXIT_CODE_EXIT, exitCodeOf(room))
    }

    @Test
    fun `back leaves the room`() {
        login("expert")
        val room = startSession(Lanvario.SessionConfig.REMOTE_PRO)
        room.get().onBackPressed()
        assertEquals(Lanvario.EXIT_CODE_EXIT, exitCodeOf(room))
    }
}
