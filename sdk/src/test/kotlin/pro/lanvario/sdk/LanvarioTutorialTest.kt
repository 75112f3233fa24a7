/*
 * Robolectric tests of self-guided tutorials run in the room activity the SDK starts, and of GPS
 * requests answered during such a session. openSampleTutorial does the shared setup: it
 * re-initializes with OpenGL ES 3 and granted camera and microphone, logs in, opens a tutorial,
 * builds the room activity from the intent the host was asked to start, and records which
 * fragments the tutorial shows. Helpers then find the tutorial's step container and the AR
 * fragment inside the room's fragments, read and click step views, and drive the main looper so
 * the AR scene renders. exitCode waits for the room to finish and passes its result through
 * getExitCode, the same path a host uses.
 */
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
import pro.lanvario.sdk.internal.widget.CallControlToggle
import android.content.pm.ConfigurationInfo
import android.os.Looper
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import com.google.ar.core.Plane
import java.io.File
import pbandk.encodeToByteArray
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.model.proto.Tutorial
import pro.lanvario.sdk.internal.tutorial.ui.TutorialScanningMarker2dFragment
import pro.lanvario.sdk.internal.tutorial.ui.TutorialScanningPlaneTapFragment
import android.view.View
import java.time.Duration
import pro.lanvario.ar.sceneform.HitTestResult
import pro.lanvario.sdk.internal.ar.ui.ArFragment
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
    /**
     * The activity that opens the tutorial and receives the room's start request.
     */
    private lateinit var host: FragmentActivity
    /**
     * Built by openSampleTutorial from the started intent, since Robolectric does not launch it.
     */
    private lateinit var room: LanvarioRoomActivity
    /**
     * Classes of fragments created directly under the TutorialFragment, in creation order and
     * possibly repeated; tests compare them after distinct().
     */
    private val shownSteps = mutableListOf<Class<*>>()

    @Test
    fun `openTutorial is refused through the error callback where tutorials are unsupported`() {
        loginWithUserId("ext-1")
        // Unlike openSampleTutorial, this test sets no OpenGL ES 3 configuration before
        // initializing.
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        val error = await<Throwable> { lanvario.openTutorial(host, listOf(SampleTutorial.bytes), it) }

        // The refusal arrives through the error callback, and no room activity is requested.
        assertTrue(error is LanvarioException)
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun `the static anchor is scanned for first, and once it is tracked the first step follows`() {
        openSampleTutorial()

        // distinct() folds repeated fragments into one, so the order reads: scanning first, then
        // the step.
        assertEquals(listOf(TutorialScanningStaticFragment::class.java, TutorialStepFragment::class.java), shownSteps.distinct())
        assertEquals("Open the cover", text(R.id.tutorialStepTitle))
    }

    @Test
    fun `steps go forward and back with their texts and buttons`() {
        openSampleTutorial()
        assertEquals("Step 1 of 2", text(R.id.stepProgress))
        // On the first step the back button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, stepView<Button>(R.id.stepGoBackButton).visibility)
        assertEquals("Next", text(R.id.stepGoForwardButton))

        click(R.id.stepGoForwardButton)
        waitUntil { text(R.id.tutorialStepTitle) == "Check the filter" }
        assertEquals("Step 2 of 2", text(R.id.stepProgress))
        assertEquals(View.VISIBLE, stepView<Button>(R.id.stepGoBackButton).visibility)
        // The last step's forward button reads "Done".
        assertEquals("Done", text(R.id.stepGoForwardButton))

        click(R.id.stepGoBackButton)
        waitUntil { text(R.id.tutorialStepTitle) == "Open the cover" }
    }

    @Test
    fun `a step description longer than two lines shows its first two lines cut with the ellipsis, even after a short first line`() {
        // The first line is short, so the two-line cut falls inside the second line.
        val description = "Go\nturn the key now\nlift the lid\nclose it"
        openSampleTutorial(SampleTutorial.tutorial.run {
            copy(strings = strings.map { if (it.id == "step-1-description") it.copy(content = description) else it })
        })
        val short = stepView<TextView>(R.id.tutorialStepDescriptionShort)
        // The ellipsis is applied after layout, so the test polls for it.
        waitUntil { short.text.endsWith("…") }

        // lineMax 2: the text ends at the second line, whose last characters give way to the "…"
        assertEquals("Go\nturn the key …", short.text.toString())
        // The shortened view shows exactly two lines.
        assertEquals(2, short.lineCount)
        // The full view keeps the whole text, including the lines the short view cuts.
        assertEquals(description, text(R.id.tutorialStepDescriptionFull))
    }

    @Test
    fun `the step's element is shown on the anchor in AR, and tapping it moves to the step the tap names`() {
        openSampleTutorial()
        val scene = arFragment().arSceneView.scene
        // The element is a child of the anchor node and appears only once frames render.
        waitRendering { scene.findByName(SampleTutorial.ANCHOR_ID)?.findByName(SampleTutorial.ELEMENT_ID) != null }

        // The tap goes straight to onTap with a hit result whose node is the element; the motion
        // event only has to be an ACTION_UP.
        arFragment().onTap(HitTestResult().apply { node = scene.findByName(SampleTutorial.ELEMENT_ID) },
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        waitUntil { text(R.id.tutorialStepTitle) == "Check the filter" }
    }

    @Test
    fun `on a plane anchor a tap on a found plane places the anchor there, and the first step follows`() {
        // The wait ends at the plane-tap scanning fragment instead of at the first step.
        openSampleTutorial(anchoredOn(TrackableDefinition.Type.Plane(TrackableDefinition.Plane(horizontal = true)))) {
            stepContainer() is TutorialScanningPlaneTapFragment
        }
        val view = arFragment().arSceneView
        // The scanning request turns plane finding on (and listens for plane taps): the floor is found
        waitRendering { view.arFrame?.getUpdatedTrackables(Plane::class.java)?.isNotEmpty() == true }
        // A found plane alone does not place the anchor.
        assertTrue(TutorialStepFragment::class.java !in shownSteps)

        val now = SystemClock.uptimeMillis()
        // DOWN and UP at the bottom centre of the view, where the found floor plane lies in the
        // frame.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.width / 2f, view.height - 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.width / 2f, view.height - 1f, 0))
        waitRendering(::stepShown)
    }

    @Test
    fun `a plane anchor that takes both alignments places the anchor on the found floor too`() {
        openSampleTutorial(anchoredOn(TrackableDefinition.Type.Plane(TrackableDefinition.Plane(horizontal = true, vertical = true)))) {
            stepContainer() is TutorialScanningPlaneTapFragment
        }
        val view = arFragment().arSceneView
        waitRendering { view.arFrame?.getUpdatedTrackables(Plane::class.java)?.isNotEmpty() == true }
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.width / 2f, view.height - 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.width / 2f, view.height - 1f, 0))
        waitRendering(::stepShown)
    }

    @Test
    fun `on a 2D marker anchor the marker image is looked for, and once AR tracks it the first step follows`() {
        File(application.getExternalFilesDir(null), "marker.png").apply { parentFile!!.mkdirs() }.outputStream().use {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        openSampleTutorial(anchoredOn(TrackableDefinition.Type.Marker2d(TrackableDefinition.Marker2d("file://app-storage/marker.png")))) {
            // The wait advances the main looper's clock on each poll so AR frames, and marker
            // tracking with them, run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            stepShown()
        }

        assertEquals(listOf(TutorialScanningMarker2dFragment::class.java, TutorialStepFragment::class.java), shownSteps.distinct())
    }

    @Test
    fun `a 3D marker anchor, which AR cannot track, ends the room with the error code`() {
        // An unsupported anchor shows an alert dialog instead of a scanning step.
        openSampleTutorial(anchoredOn(TrackableDefinition.Type.Marker3d(TrackableDefinition.Marker3d()))) {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true
        }

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming that dialog finishes the room with the error code.
        assertEquals(Lanvario.EXIT_CODE_ERROR, exitCode())
    }

    @Test
    fun `finishing the tutorial gives its exit code to the host`() {
        openSampleTutorial()
        click(R.id.stepGoForwardButton)
        waitUntil { text(R.id.tutorialStepTitle) == "Check the filter" }
        // The second click is on "Done", which ends the tutorial.
        click(R.id.stepGoForwardButton)

        assertEquals(SampleTutorial.EXIT_CODE, exitCode())
    }

    @Test
    fun `closing the tutorial on its first step leaves the room with the room's exit code`() {
        openSampleTutorial()
        // Back on the first step leaves the room rather than going to a previous step.
        room.onBackPressed()

        assertEquals(Lanvario.EXIT_CODE_EXIT, exitCode())
    }

    @Test
    fun `help in the tutorial's call controls leaves the room with the help code`() {
        openSampleTutorial()
        // The toggle's inner image button receives the click.
        room.findViewById<CallControlToggle>(R.id.helpButton).imageButton.performClick()

        assertEquals(Lanvario.EXIT_CODE_HELP, exitCode())
    }

    @Test
    fun `a GPS request on the wall is answered with the position once sending is allowed, and rejected when dismissed`() {
        openSampleTutorial()
        // The RoomWall lives in the ROOM Koin scope, which exists once the room is open.
        val wall = object : LanvarioKoinComponent {}.getKoin().getScope(Scope.ROOM.name).get<RoomWall>()
        // The test observer records the wall's current items and every item added later.
        val items = wall.currentAndFutureItems.test()
        // The request is addressed to this device and this user.
        val device = (lanvario as LanvarioImpl).sessionController.device.blockingFirst().sid
        val user = (currentUser as CurrentUser.LoggedIn).user.sid
        application.applicationInfo.nonLocalizedLabel = "Host" // the host app's name in the dialog
        // Location is granted and mocked so a sent answer carries known coordinates.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        LocationServices.setMockLocation(Location("gps").apply { latitude = 52.5; longitude = 13.4 })
        // Adds a request, presses the given dialog button, and waits for the artifact that answers
        // that request; single() requires one answer per request.
        fun answer(requestId: String, button: Int): WallItem.Artifact {
            wall.add(WallItem(id = requestId, ownerUserId = "pro", type = WallItem.Type.ArtifactRequest(
                WallItem.ArtifactRequest(WallItem.ArtifactType.GPS_POSITION, user, device))))
            waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            waitUntil { items.values().any { (it.type as? WallItem.Type.Artifact)?.value?.inResponseToWallItemId == requestId } }
            return items.values().mapNotNull { (it.type as? WallItem.Type.Artifact)?.value }.single { it.inResponseToWallItemId == requestId }
        }

        val sent = answer("gpsreq-1", DialogInterface.BUTTON_POSITIVE)
        // The positive button sends the position, marking the artifact FULFILLED with the mocked
        // latitude.
        assertEquals(WallItem.Artifact.Status.FULFILLED, sent.status)
        assertEquals(52.5, (sent.type as WallItem.Artifact.Type.GpsPosition).value.latitude, 0.0)
        // The negative button answers with a REJECTED artifact.
        assertEquals(WallItem.Artifact.Status.REJECTED, answer("gpsreq-2", DialogInterface.BUTTON_NEGATIVE).status)
    }

    /**
     * Re-initializes on a device with OpenGL ES 3, logs in, opens the sample tutorial (or [tutorial]) in the
     * room activity and waits for its first step (the AR stand-in tracks the static anchor as soon as it is
     * requested), or [until].
     */
    private fun openSampleTutorial(tutorial: Tutorial = SampleTutorial.tutorial, until: () -> Boolean = ::stepShown) {
        // Shut down first so the new instance sees the GL configuration set below.
        Lanvario.shutdown()
        shadowOf(application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x30002 })
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        lanvario = initialize()
        loginWithUserId("ext-1")
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        val errors = mutableListOf<Throwable>()
        lanvario.openTutorial(host, listOf(tutorial.encodeToByteArray())) { errors += it }
        // Stops on whichever comes first: the start request to the host or an error from
        // openTutorial.
        waitUntil { shadowOf(host).peekNextStartedActivityForResult() != null || errors.isNotEmpty() }
        assertEquals(emptyList<Throwable>(), errors)
        // Consumes the start request so its intent can build the room activity.
        val started = shadowOf(host).nextStartedActivityForResult
        room = Robolectric.buildActivity(LanvarioRoomActivity::class.java, started.intent).setup().get()
        // Recursive callbacks, so fragments nested under TutorialFragment are reported too.
        room.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: android.os.Bundle?) {
                if (f.parentFragment is TutorialFragment) shownSteps += f.javaClass
            }
        }, true)
        // waitInRoom keeps the room activity running until the condition holds.
        waitInRoom(room, until)
    }

    /**
     * A step counts as shown once the step fragment's title has text.
     */
    private fun stepShown() =
        (stepContainer() as? TutorialStepFragment)?.view?.findViewById<TextView>(R.id.tutorialStepTitle)?.text?.isNotEmpty() == true

    /** The sample tutorial with its anchor on another kind of trackable. */
    private fun anchoredOn(type: TrackableDefinition.Type<*>) =
        SampleTutorial.tutorial.run { copy(anchor = anchor!!.copy(trackable = TrackableDefinition(type))) }

    /**
     * The ArFragment is a child of one of the room's top fragments; single() requires exactly one.
     */
    private fun arFragment(): ArFragment =
        room.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<ArFragment>().single()

    /** Waits while the main looper's clock runs on, so the scene view renders its frames. */
    private fun waitRendering(condition: () -> Boolean) = waitUntil {
        // Each poll moves the main looper's clock 40 ms on, so the scene view renders a frame
        // between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        condition()
    }

    private fun exitCode(): String? {
        // The room's result is set by the time it finishes.
        waitUntil { room.isFinishing }
        val result = shadowOf(room)
        // The room's result goes through the same mapping a host uses.
        return lanvario.getExitCode(pro.lanvario.sdk.internal.LanvarioImpl.LANVARIO_ROOM_REQUEST, result.resultCode, result.resultIntent)
    }

    private fun tutorialFragment(): TutorialFragment? =
        room.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<TutorialFragment>().firstOrNull()

    private fun stepContainer(): Fragment? =
        tutorialFragment()?.takeIf { it.isAdded }?.childFragmentManager?.findFragmentById(R.id.tutorialStepContainer)

    /**
     * requireView throws when the step fragment has no view yet.
     */
    private fun <T : View> stepView(id: Int): T = stepContainer()!!.requireView().findViewById(id)

    private fun text(id: Int): String = stepView<TextView>(id).text.toString()

    private fun click(id: Int) {
        stepView<View>(id).performClick()
        // Idling the main looper runs the work the click posted before the test reads the views
        // again.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
