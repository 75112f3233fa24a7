package pro.lanvario.sdk

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.location.LocationServices
import org.robolectric.shadows.ShadowDialog
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.LanvarioImpl
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.model.CurrentUser
import pro.lanvario.sdk.internal.wall.RoomWall
import android.content.pm.ConfigurationInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.lanvario.sdk.internal.LanvarioException
import pro.lanvario.sdk.internal.tutorial.ui.TutorialFragment
import pro.lanvario.sdk.internal.tutorial.ui.TutorialScanningStaticFragment
import pro.lanvario.sdk.internal.tutorial.ui.TutorialStepFragment
import pro.lanvario.sdk.testing.SampleTutorial
import pro.lanvario.sdk.testing.SdkTest

/**
 * Self-guided tutorials: opened through openTutorial, followed in the room activity the SDK starts;
 * and the GPS requests that such a room session answers.
 */
@RunWith(RobolectricTestRunner::class)
internal class LanvarioTutorialTest : SdkTest() {
    private lateinit var host: FragmentActivity
    private lateinit var room: LanvarioRoomActivity
    private val shownSteps = mutableListOf<Class<*>>()

    @Test
    fun `openTutorial is refused through the error callback where tutorials are unsupported`() {
        loginWithUserId("ext-1")
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        val error = await<Throwable> { lanvario.openTutorial(host, listOf(SampleTutorial.bytes), it) }

        assertTrue(error is LanvarioException)
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun `the static anchor is scanned for first, and once it is tracked the first step follows`() {
        openSampleTutorial()

        assertEquals(listOf(TutorialScanningStaticFragment::class.java, TutorialStepFragment::class.java), shownSteps.distinct())
        assertEquals("Open the cover", text(R.id.tutorialStepTitle))
    }

    @Test
    fun `steps go forward and back with their texts and buttons`() {
        openSampleTutorial()
        assertEquals("Step 1 of 2", text(R.id.stepProgress))
        assertEquals(View.INVISIBLE, stepView<Button>(R.id.stepGoBackButton).visibility)
        assertEquals("Next", text(R.id.stepGoForwardButton))

        click(R.id.stepGoForwardButton)
        waitUntil { text(R.id.tutorialStepTitle) == "Check the filter" }
        assertEquals("Step 2 of 2", text(R.id.stepProgress))
        assertEquals(View.VISIBLE, stepView<Button>(R.id.stepGoBackButton).visibility)
        assertEquals("Done", text(R.id.stepGoForwardButton))

        click(R.id.stepGoBackButton)
        waitUntil { text(R.id.tutorialStepTitle) == "Open the cover" }
    }

    @Test
    fun `finishing the tutorial gives its exit code to the host`() {
        openSampleTutorial()
        click(R.id.stepGoForwardButton)
        waitUntil { text(R.id.tutorialStepTitle) == "Check the filter" }
        click(R.id.stepGoForwardButton)

        assertEquals(SampleTutorial.EXIT_CODE, exitCode())
    }

    @Test
    fun `closing the tutorial on its first step leaves the room with the room's exit code`() {
        openSampleTutorial()
        room.onBackPressed()

        assertEquals(Lanvario.EXIT_CODE_EXIT, exitCode())
    }

    @Test
    fun `a GPS request on the wall is answered with the position once sending is allowed, and rejected when dismissed`() {
        openSampleTutorial()
        val wall = object : LanvarioKoinComponent {}.getKoin().getScope(Scope.ROOM.name).get<RoomWall>()
        val items = wall.currentAndFutureItems.test()
        val device = (lanvario as LanvarioImpl).sessionController.device.blockingFirst().sid
        val user = (currentUser as CurrentUser.LoggedIn).user.sid
        application.applicationInfo.nonLocalizedLabel = "Host" // the host app's name in the dialog
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        LocationServices.setMockLocation(Location("gps").apply { latitude = 52.5; longitude = 13.4 })
        fun answer(requestId: String, button: Int): WallItem.Artifact {
            wall.add(WallItem(id = requestId, ownerUserId = "pro", type = WallItem.Type.ArtifactRequest(
                WallItem.ArtifactRequest(WallItem.ArtifactType.GPS_POSITION, user, device))))
            waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            waitUntil { items.values().any { (it.type as? WallItem.Type.Artifact)?.value?.inResponseToWallItemId == requestId } }
            return items.values().mapNotNull { (it.type as? WallItem.Type.Artifact)?.value }.single { it.inResponseToWallItemId == requestId }
        }

        val sent = answer("gpsreq-1", DialogInterface.BUTTON_POSITIVE)
        assertEquals(WallItem.Artifact.Status.FULFILLED, sent.status)
        assertEquals(52.5, (sent.type as WallItem.Artifact.Type.GpsPosition).value.latitude, 0.0)
        assertEquals(WallItem.Artifact.Status.REJECTED, answer("gpsreq-2", DialogInterface.BUTTON_NEGATIVE).status)
    }

    /**
     * Re-initializes on a device with OpenGL ES 3, logs in, opens the sample tutorial in the room activity
     * and waits for its first step (the AR stand-in tracks the static anchor as soon as it is requested).
     */
    private fun openSampleTutorial() {
        Lanvario.shutdown()
        shadowOf(application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x30002 })
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        lanvario = initialize()
        loginWithUserId("ext-1")
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        val errors = mutableListOf<Throwable>()
        lanvario.openTutorial(host, listOf(SampleTutorial.bytes)) { errors += it }
        waitUntil { shadowOf(host).peekNextStartedActivityForResult() != null || errors.isNotEmpty() }
        assertEquals(emptyList<Throwable>(), errors)
        val started = shadowOf(host).nextStartedActivityForResult
        room = Robolectric.buildActivity(LanvarioRoomActivity::class.java, started.intent).setup().get()
        room.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: android.os.Bundle?) {
                if (f.parentFragment is TutorialFragment) shownSteps += f.javaClass
            }
        }, true)
        waitInRoom(room) {
            (stepContainer() as? TutorialStepFragment)?.view?.findViewById<TextView>(R.id.tutorialStepTitle)?.text?.isNotEmpty() == true
        }
    }

    private fun exitCode(): String? {
        waitUntil { room.isFinishing }
        val result = shadowOf(room)
        return lanvario.getExitCode(pro.lanvario.sdk.internal.LanvarioImpl.LANVARIO_ROOM_REQUEST, result.resultCode, result.resultIntent)
    }

    private fun tutorialFragment(): TutorialFragment? =
        room.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<TutorialFragment>().firstOrNull()

    private fun stepContainer(): Fragment? =
        tutorialFragment()?.takeIf { it.isAdded }?.childFragmentManager?.findFragmentById(R.id.tutorialStepContainer)

    private fun <T : View> stepView(id: Int): T = stepContainer()!!.requireView().findViewById(id)

    private fun text(id: Int): String = stepView<TextView>(id).text.toString()

    private fun click(id: Int) {
        stepView<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
