/*
 * Checks which video fragment the room chooses for an external user's session according to ARCore
 * availability, using two fake Camera2 cameras registered with Robolectric. startSession sets the
 * availability, grants permissions, registers the cameras, logs in, and starts a session from a
 * host. It then builds the room activity from the Intent the host was asked to start. Tests then
 * poll the room's video container until the expected fragment or camera direction appears. The
 * After hook resets availability to supported and installed, because the setting is global and
 * would carry into later tests.
 */
package pro.lanvario.sdk

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.ar.core.ArCoreApk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import pro.lanvario.sdk.internal.ui.Camera2Fragment
import pro.lanvario.sdk.internal.ui.CameraDirection
import pro.lanvario.sdk.internal.ui.RoomFragment
import pro.lanvario.sdk.testing.SdkTest

/** The room's video: the camera the session started by a host app shows, by ARCore availability. */
@RunWith(RobolectricTestRunner::class)
internal class LanvarioCameraTest : SdkTest() {
    /**
     * Assigned only by startSession, so each test must call that before reading room.
     */
    private lateinit var room: LanvarioRoomActivity

    @After
    fun restoreArCore() = ArCoreApk.setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED)

    @Test
    fun `ARCore missing asks to install it, and continuing without it gives the Camera2 camera`() {
        startSession(ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED)
        waitInRoom(room) { ShadowDialog.getLatestDialog() is AlertDialog }

        // The negative button of the install prompt is the continue-without-ARCore choice, checked
        // by its label before it is tapped.
        val continueButton = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(room.getString(R.string.dialog_ar_update_button_negative_continue_without_arcore), continueButton.text)
        continueButton.performClick()
        waitUntil { videoFragment() is Camera2Fragment }
    }

    @Test
    fun `an unsupported device gets the Camera2 world camera`() {
        startSession(ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE)
        // A device that cannot run ARCore falls back to Camera2 aimed at the world.
        waitInRoom(room) { camera2() == CameraDirection.CAMERA_DIRECTION_WORLD }
    }

    @Test
    fun `the switch button turns the camera to the person and back to the world`() {
        startSession(ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE)
        waitInRoom(room) { camera2() == CameraDirection.CAMERA_DIRECTION_WORLD }

        // Each tap of the switch button flips the Camera2 direction between WORLD and PERSON.
        room.findViewById<View>(R.id.switchCameraButton).performClick()
        waitUntil { camera2() == CameraDirection.CAMERA_DIRECTION_PERSON }
        room.findViewById<View>(R.id.switchCameraButton).performClick()
        waitUntil { camera2() == CameraDirection.CAMERA_DIRECTION_WORLD }
    }

    /** A back and a front camera, ARCore at [availability]; a host activity starts a session and the room activity it asked for is opened. */
    private fun startSession(availability: ArCoreApk.Availability) {
        ArCoreApk.setAvailability(availability)
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val cameras = shadowOf(application.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        // The list index becomes the camera id, so the back camera is "0" and the front "1". Each
        // camera offers a single YUV output of 1280x720, enough for Camera2 to find a stream
        // configuration.
        listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { id, facing ->
            cameras.addCamera("$id", ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
                shadowOf(it).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, Size(1280, 720)).build())
            })
        }
        loginWithUserId("ext-1")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light) }.setup().get()
        // Start errors are rethrown so that a failed start fails the test at once instead of
        // timing out.
        lanvario.startLanvarioActivity(host, Lanvario.SessionConfig.LOCAL_CUSTOMER, null) { throw it }
        waitUntil { shadowOf(host).peekNextStartedActivity() != null }
        // The room activity is built from the very intent the host started, and this consumes it
        // from the host's queue.
        room = Robolectric.buildActivity(LanvarioRoomActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /**
     * Null until exactly one RoomFragment exists and its child video container holds a fragment.
     */
    private fun videoFragment(): Fragment? = room.supportFragmentManager.fragments.filterIsInstance<RoomFragment>().singleOrNull()
        ?.childFragmentManager?.findFragmentById(R.id.videoFragmentContainer)

    /**
     * Null when the video fragment is absent or is not a Camera2Fragment.
     */
    private fun camera2(): CameraDirection? = (videoFragment() as? Camera2Fragment)?.cameraDirection
}
