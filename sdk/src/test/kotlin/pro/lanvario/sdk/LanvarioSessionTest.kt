/*
 * Runs whole sessions end to end against an in-process backend stub: login, starting a room from a
 * host activity or fragment, the call controls, and what the backend and the invitee's view of the
 * room wall record. Unlike the other tests it sets the SDK up itself. Before starts the backend,
 * installs trust, writes the walls, registers a company and an app, and initialises the SDK with
 * that app. After shuts the SDK down before closing the backend. startSession returns the room
 * activity's controller, built from the Intent the SDK asked the host to start. The helpers after
 * it act as the invited customer, dismiss dialogs and read the room's exit code.
 */
package pro.lanvario.sdk

import android.Manifest
import android.app.Application
import android.os.Looper
import android.content.Intent
import androidx.fragment.app.Fragment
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
import pro.lanvario.sdk.internal.model.RemoteCallStatus
import pro.lanvario.sdk.internal.ui.CallControlFragment
import pro.lanvario.sdk.internal.ui.RoomFragment
import pro.lanvario.stubs.backend.LanvarioBackend
import pro.lanvario.stubs.backend.writeWalls
import java.util.concurrent.TimeUnit
import android.content.DialogInterface
import pro.lanvario.sdk.testing.callAs
import pro.lanvario.sdk.testing.inviteToOwnRoom
import pro.lanvario.sdk.internal.ui.CallControlViewModel
import org.robolectric.shadows.ShadowDialog
import pro.lanvario.commons.model.proto.AcceptRoomInvitationRequest
import pro.lanvario.commons.model.proto.CreateRoomTokenRequest
import pro.lanvario.commons.model.proto.RejectRoomInvitationRequest
import pro.lanvario.commons.model.proto.RoomInvitation
import pro.lanvario.commons.model.proto.RoomParticipant
import io.reactivex.schedulers.Schedulers
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.telecom.AndroidTelecomController
import pro.lanvario.sdk.internal.telecom.LanvarioCallAudioState
import pro.lanvario.sdk.internal.telecom.LanvarioCallEvent
import pro.lanvario.sdk.internal.wall.RoomSyncClientProvider
import pro.lanvario.sdk.internal.wall.RoomWall
import pro.lanvario.sdk.internal.wall.TwilioRoomWallSync
import pro.lanvario.sdk.internal.widget.CallControlToggle

/** The session: the room activity the SDK opens, its call controls and what reaches the other participant. */
@RunWith(RobolectricTestRunner::class)
internal class LanvarioSessionTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val backend = LanvarioBackend()
    private lateinit var lanvario: Lanvario
    /**
     * The registered app's sid, reused by asCustomer so that calls made as the customer carry the
     * same app credentials.
     */
    private lateinit var appSid: String
    /**
     * The intent from the latest startSession, kept so that a test can hand the room's result back
     * to the host with it.
     */
    private lateinit var startedIntent: Intent

    @Before
    fun startSdk() {
        // Frames come only as the looper's clock runs on: the calling animation loops while a call rings.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        backend.start()
        backend.installTrust()
        backend.writeWalls(application)
        backend.registerCompany("acme", "Acme")
        val app = backend.registerApp("acme", application.packageName, "s3cret")
        appSid = app.sid
        // Must follow registerApp, since the configuration carries the sid the backend issued and
        // the secret registered with it.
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
        // Blocking on the current-user stream makes a failed login stop here instead of at some
        // later step.
        check((Lanvario.get() as LanvarioImpl).sessionController.currentUser.blockingFirst() is CurrentUser.LoggedIn)
    }

    /** Starts a session from a host activity and opens the room activity with the Intent the SDK started. */
    private fun startSession(
        config: Lanvario.SessionConfig, participant: Lanvario.ParticipantRequest? = null, fromFragment: Fragment? = null
    ): ActivityController<LanvarioRoomActivity> {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val errors = mutableListOf<Throwable>()
        // A null fromFragment starts from the host activity; otherwise the fragment is committed
        // now so it is attached when the SDK starts from it.
        if (fromFragment == null) lanvario.startLanvarioActivity(host, config, participant) { errors += it }
        else {
            host.supportFragmentManager.beginTransaction().add(fromFragment, "host").commitNow()
            lanvario.startLanvarioActivity(fromFragment, config, participant) { errors += it }
        }
        // With a participant the SDK first places an outgoing telecom call, and the room starts
        // only after the test allows that call, so the started intent is awaited instead of read
        // at once.
        if (participant != null) {
            val telecom = shadowOf(application.getSystemService(android.telecom.TelecomManager::class.java))
            waitUntil { telecom.allOutgoingCalls.isNotEmpty() }
            telecom.allowOutgoingCall(telecom.lastOutgoingCall)
            waitUntil { shadowOf(host).peekNextStartedActivityForResult() != null }
        }
        val started = shadowOf(host).nextStartedActivityForResult
        // The request code is checked only for a start from the activity, because a start from a
        // fragment goes through the fragment manager, which rewrites the code.
        if (fromFragment == null) assertEquals(LanvarioImpl.LANVARIO_ROOM_REQUEST, started.requestCode)
        startedIntent = started.intent
        val room = Robolectric.buildActivity(LanvarioRoomActivity::class.java, started.intent).setup()
        val logo = room.get().findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.lanvarioLogoAnimation)
        // Robolectric never shows the window to the logo's drawable, so its animation would wait for that forever.
        waitUntil { logo.drawable?.setVisible(true, false); errors.isNotEmpty() || room.get().roomFragment()?.callControls() != null }
        assertEquals(emptyList<Throwable>(), errors)
        return room
    }

    private fun FragmentActivity.roomFragment() =
        supportFragmentManager.fragments.filterIsInstance<RoomFragment>().firstOrNull()

    private fun RoomFragment.callControls() =
        childFragmentManager.fragments.filterIsInstance<CallControlFragment>().firstOrNull()

    private fun waitUntil(condition: () -> Boolean) {
        // Each pass advances the main looper's clock by 100 ms and sleeps 10 ms of real time for
        // background threads. After 15 s of wall time it fails and names the room setup state it
        // reached.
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
        // getExitCode derives the code from the request code together with the result code and
        // intent the room set while finishing.
        waitUntil { room.get().isFinishing }
        val shadow = shadowOf(room.get())
        return lanvario.getExitCode(LanvarioImpl.LANVARIO_ROOM_REQUEST, shadow.resultCode, shadow.resultIntent)
    }

    /** Taps the view, or the button inside a call control toggle, as a user does. */
    private fun ActivityController<LanvarioRoomActivity>.click(id: Int) {
        get().findViewById<android.view.View>(id).let { (it as? CallControlToggle)?.imageButton ?: it }.performClick()
    }

    @Test
    fun `hang up leaves the room, and the exit code reaches the fragment that started the session`() {
        login("expert")
        val hostFragment = HostFragment()
        val room = startSession(Lanvario.SessionConfig.REMOTE_PRO, fromFragment = hostFragment)
        room.click(R.id.endCallButton)
        waitUntil { room.get().isFinishing }
        // The result is delivered by hand through the host activity, which forwards it to the
        // fragment that started the room, and so reaches its onActivityResult.
        shadowOf(hostFragment.requireActivity()).receiveResult(startedIntent, shadowOf(room.get()).resultCode, shadowOf(room.get()).resultIntent)
        assertEquals(Lanvario.EXIT_CODE_EXIT, hostFragment.exitCode)
    }

    @Test
    fun `leaving by Home moves the call into picture-in-picture, and back leaves the room`() {
        login("expert")
        // The device must report picture-in-picture support before userLeaving, the Home case, can
        // move the room into it.
        shadowOf(application.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val room = startSession(Lanvario.SessionConfig.REMOTE_PRO)
        room.userLeaving()
        assertTrue(room.get().isInPictureInPictureMode)
        // Back from picture-in-picture still finishes the room with the ordinary exit code.
        room.get().onBackPressed()
        assertEquals(Lanvario.EXIT_CODE_EXIT, exitCodeOf(room))
    }

    /** A call of the second user, `customer`, to the backend (the invitee's own app). */
    private fun asCustomer(path: String, body: pbandk.Message) = backend.callAs("customer", appSid, "s3cret", path, body)

    /** Starts a session inviting `customer` and waits for the invitation that the backend wrote on the walls. */
    private fun startSessionInvitingCustomer(): Pair<ActivityController<LanvarioRoomActivity>, RoomInvitation> {
        backend.registerUser("acme", "customer", "Carol")
        login("expert")
        // The participant request makes the backend invite customer. The invitation appears
        // asynchronously, so it is awaited, and single() requires that exactly one was written.
        val room = startSession(Lanvario.SessionConfig.REMOTE_PRO, Lanvario.ParticipantRequest("customer", Lanvario.SessionConfig.LOCAL_CUSTOMER))
        waitUntil { backend.inspect { roomInvitations.isNotEmpty() } }
        return room to backend.inspect { roomInvitations.values.single() }
    }

    private fun dismissDialog() {
        // Waits for a dialog to show, taps its positive button and waits until it closes, so
        // successive calls deal with successive dialogs.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
    }

    /** The customer accepts the invitation and joins its room. */
    private fun acceptAndJoin(invitation: RoomInvitation) {
        // Two calls made as the customer: accept the invitation, then ask for a room token for the
        // invitee's sid.
        asCustomer("/v1/rooms/${invitation.roomSid}/invitations/${invitation.sid}/accept", AcceptRoomInvitationRequest(invitation.toUserSid))
        asCustomer("/v1/rooms/${invitation.roomSid}/participants/${invitation.toUserSid}/tokens", CreateRoomTokenRequest())
    }

    @Test
    fun `an invited participant who rejects ends the session after the dialog`() {
        val (room, invitation) = startSessionInvitingCustomer()
        // Rejection is sent as the customer; the room answers with a dialog and finishes with EXIT
        // only once that dialog is dismissed.
        asCustomer("/v1/rooms/${invitation.roomSid}/invitations/${invitation.sid}/reject",
            RejectRoomInvitationRequest(invitation.roomSid, invitation.sid, invitation.toUserSid))

        dismissDialog()
        assertEquals(Lanvario.EXIT_CODE_EXIT, exitCodeOf(room))
    }

    @Test
    fun `inviting a user whom the company does not have ends the session with the error code after the dialog`() {
        login("expert")
        // Nobody by that id is registered with the company, so two dialogs are dismissed in turn
        // before the room finishes with EXIT_CODE_ERROR.
        val room = startSession(Lanvario.SessionConfig.REMOTE_PRO, Lanvario.ParticipantRequest("nobody", Lanvario.SessionConfig.LOCAL_CUSTOMER))

        dismissDialog()
        // The room's own error dialog
        dismissDialog()
        assertEquals(Lanvario.EXIT_CODE_ERROR, exitCodeOf(room))
    }

    @Test
    fun `an invited participant who accepts and joins is connected to on the room wall`() {
        val (room, invitation) = startSessionInvitingCustomer()
        assertEquals(RoomInvitation.Status.PENDING, invitation.status)
        acceptAndJoin(invitation)

        // Connected appears only after the customer has accepted and joined. Leaving then finishes
        // the room, and the backend marks the expert's own participant entry LEFT.
        waitUntil { room.get().roomFragment()!!.callControls()!!.currentUiState?.remoteCallStatus is RemoteCallStatus.Connected }
        room.get().onBackPressed()
        assertEquals(Lanvario.EXIT_CODE_EXIT, exitCodeOf(room))
        assertEquals(RoomParticipant.Status.LEFT, backend.inspect { rooms.getValue(invitation.roomSid).participants.first { it.userSid != invitation.toUserSid }.status })
    }

    @Test
    fun `in the call, the expert's room wall items, microphone, camera and speaker reach the other participant`() {
        val (room, invitation) = startSessionInvitingCustomer()
        acceptAndJoin(invitation)
        // The customer's own view of the room wall
        val customerWall = RoomWall(TwilioRoomWallSync(RoomSyncClientProvider(application, invitation.roomSid, "token-customer"), Schedulers.trampoline()))
        // test() records every emitted item, and last(id) finds the newest state of one item, such
        // as audio:, video: or heartbeat: followed by the expert's sid.
        val items = customerWall.currentAndFutureItems.test()
        fun last(id: String) = items.values().lastOrNull { it.id == id }
        val expert = invitation.fromUserSid
        waitUntil { room.get().roomFragment()!!.callControls()!!.currentUiState?.remoteCallStatus is RemoteCallStatus.Connected && last("video:$expert") != null && last("heartbeat:$expert") != null }
        assertTrue(items.values().any { it.type is WallItem.Type.Capabilities })
        // Subscribed only after the call connects, so the single audio-state event checked below
        // is the one caused by the speaker tap.
        val callEvents = (Lanvario.get() as LanvarioImpl).getKoin().get<AndroidTelecomController>().lanvarioCallEvents.test()

        room.click(R.id.micButton)
        // Muting shows up on the customer's wall as the expert's audio track item turning
        // inactive.
        waitUntil { (last("audio:$expert")?.type as? WallItem.Type.AudioTrack)?.value?.active == false }
        room.click(R.id.speakerButton)
        // The call's audio route follows the speaker button.
        val speakerOn = room.get().findViewById<CallControlToggle>(R.id.speakerButton).isChecked
        // single() also requires that the speaker tap caused exactly one audio-state change, and
        // its route matches the toggle's resulting state.
        assertEquals(if (speakerOn) LanvarioCallAudioState.Speaker else LanvarioCallAudioState.Earpiece, callEvents.values().filterIsInstance<LanvarioCallEvent.CallAudioStateChanged>().single().callAudioState)

        val video = room.get().findViewById<android.view.View>(R.id.videoFragmentContainer)
        room.click(R.id.cameraButton)
        // Turning the camera off must both mark the expert's video track inactive and hide the
        // video container as INVISIBLE.
        waitUntil { (last("video:$expert")?.type as? WallItem.Type.VideoTrack)?.value?.active == false && video.visibility == android.view.View.INVISIBLE }
        // Back to video with the camera off offers to turn it on again.
        room.click(R.id.backToCallButton)
        waitUntil { room.get().findViewById<android.view.View>(com.google.android.material.R.id.snackbar_action) != null }
        // The snackbar's action turns the camera back on, so the track becomes active and the
        // container visible again.
        room.click(com.google.android.material.R.id.snackbar_action)
        waitUntil { (last("video:$expert")?.type as? WallItem.Type.VideoTrack)?.value?.active == true && video.visibility == android.view.View.VISIBLE }
        // The customer's wall client is disconnected here, since nothing else ends its sync.
        customerWall.disconnect()
    }

    /**
     * `customer` calls the logged-in expert from a room of her own; the call rings, and a tap on its
     * notification opens the room screen, which shows the incoming call.
     */
    private fun incomingCallScreen(): Triple<ActivityController<LanvarioRoomActivity>, RoomInvitation, android.telecom.Connection> {
        val customer = backend.registerUser("acme", "customer", "Carol")
        login("expert")
        // The expert's sid is what the customer's own room invites.
        val expert = ((Lanvario.get() as LanvarioImpl).sessionController.currentUser.blockingFirst() as CurrentUser.LoggedIn).user
        val invitation = backend.inviteToOwnRoom(customer, "customer", expert.sid, appSid, "s3cret")
        val telecom = shadowOf(application.getSystemService(android.telecom.TelecomManager::class.java))
        waitUntil { telecom.allIncomingCalls.isNotEmpty() }
        // allowIncomingCall yields the telecom Connection, and the incoming-call UI hook is
        // invoked by hand as the system would, so that the SDK posts its notification.
        val connection = telecom.allowIncomingCall(telecom.allIncomingCalls.single())!!.also { it.onShowIncomingCallUi() }
        // A locked device: Robolectric's keyguard refuses the null dismiss callback only when unlocked.
        shadowOf(application.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        // Exactly one notification must exist. Firing its content intent starts the room screen
        // from the application, where nextStartedActivity reads it back.
        shadowOf(application.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single().contentIntent.send()
        val screen = Robolectric.buildActivity(LanvarioRoomActivity::class.java, shadowOf(application).nextStartedActivity).setup()
        waitUntil { screen.get().roomFragment()?.callControls()?.currentUiState?.remoteCallStatus is RemoteCallStatus.IncomingCall }
        assertEquals("Carol", screen.get().findViewById<android.widget.TextView>(R.id.avatarName).text.toString())
        assertEquals(CallControlViewModel.ButtonLayout.INCOMING_CALL, screen.get().roomFragment()!!.callControls()!!.currentUiState!!.buttonLayout)
        return Triple(screen, invitation, connection)
    }

    @Test
    fun `an incoming call opened from its notification shows the caller, and answering there connects it in that screen`() {
        val (screen, invitation, connection) = incomingCallScreen()
        // Before answering, the expert is not yet a participant of the customer's room.
        assertTrue(backend.inspect { rooms.getValue(invitation.roomSid).participants.none { it.userSid == invitation.toUserSid } })
        // In the incoming-call layout this button answers the call.
        screen.click(R.id.backToCallButton)

        waitUntil { screen.get().roomFragment()!!.callControls()!!.currentUiState?.remoteCallStatus is RemoteCallStatus.Connected }
        assertEquals(RoomInvitation.Status.ACCEPTED, backend.inspect { roomInvitations.getValue(invitation.sid).status })
        // The caller sees the expert join her room.
        assertEquals(RoomParticipant.Status.ACTIVE, backend.inspect { rooms.getValue(invitation.roomSid).participants.single { it.userSid == invitation.toUserSid }.status })
        waitUntil { connection.state == android.telecom.Connection.STATE_ACTIVE }
        // Answering connects in this same screen, so no further activity is started.
        assertEquals(null, shadowOf(application).nextStartedActivity)
    }

    @Test
    fun `declining an incoming call in its room screen rejects the invitation, ends the telecom call as rejected and closes the screen`() {
        val (screen, invitation, connection) = incomingCallScreen()
        // In the incoming-call layout the end button declines, which rejects the invitation on the
        // backend.
        screen.click(R.id.endCallButton)

        waitUntil { screen.get().isFinishing && backend.inspect { roomInvitations.getValue(invitation.sid).status } == RoomInvitation.Status.REJECTED }
        // The telecom connection must end with the REJECTED cause, and the expert never joins the
        // room.
        assertEquals(android.telecom.DisconnectCause.REJECTED, connection.disconnectCause.code)
        assertTrue(backend.inspect { rooms.getValue(invitation.roomSid).participants.none { it.userSid == invitation.toUserSid } })
    }

    /** A host app's fragment that starts the session and reads its exit code. */
    class HostFragment : Fragment() {
        /**
         * Stays null until the room's result is delivered to onActivityResult.
         */
        var exitCode: String? = null

        @Deprecated("The SDK starts the room with startActivityForResult")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // The exit code is read through the SDK singleton from the forwarded request code,
            // result code and data.
            exitCode = Lanvario.get().getExitCode(requestCode, resultCode, data)
        }
    }
}
