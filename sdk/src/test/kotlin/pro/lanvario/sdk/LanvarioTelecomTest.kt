/*
 * Robolectric tests of how the SDK drives Android telecom for room invitations and sessions with a
 * remote participant. Helpers log in a user, have Bob create a pending invitation and write it
 * onto that user's wall, and turn the incoming call telecom was asked to add into an allowed
 * connection. Tests then act as the system would, through the shadow TelecomManager and the
 * notification actions, and check the invitation's status in the backend, the notifications and
 * the activity started. For outgoing calls, the room activity starts only after telecom allows the
 * call, and the telecom connection ends with the room.
 */
package pro.lanvario.sdk

import android.Manifest
import android.app.NotificationManager
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pbandk.wkt.Timestamp
import pro.lanvario.commons.model.proto.Room
import pro.lanvario.commons.model.proto.RoomInvitation
import pro.lanvario.commons.model.proto.RoomParticipant
import pro.lanvario.commons.model.proto.User
import pro.lanvario.commons.model.proto.user.UserWallItem
import pro.lanvario.sdk.internal.LanvarioImpl
import pro.lanvario.sdk.internal.OutgoingCallDeniedException
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.model.RoomSetupState
import pro.lanvario.sdk.internal.telecom.LanvarioDisconnectCause
import pro.lanvario.sdk.internal.model.CurrentUser
import pro.lanvario.sdk.internal.telecom.LanvarioConnectionService
import pro.lanvario.sdk.internal.wall.TwilioUserWallSync
import pro.lanvario.sdk.internal.wall.UserSyncClientProvider
import pro.lanvario.sdk.internal.wall.UserWall
import pro.lanvario.sdk.testing.SdkTest
import pro.lanvario.sdk.testing.inviteToOwnRoom
import pro.lanvario.stubs.backend.writeWalls

/**
 * Calls through Android telecom (Robolectric's telecom and notification shadows as the system): a
 * second user, Bob, invites the logged-in user to his room; the invitation reaches the user's wall
 * (through the backend's walls, or written there by the test for given ages), rings, and is
 * answered or rejected. Sessions with a remote participant are placed as outgoing calls.
 */
@RunWith(RobolectricTestRunner::class)
internal class LanvarioTelecomTest : SdkTest() {
    /**
     * Getters, so every access fetches the shadows of the current application's services.
     */
    private val telecom get() = shadowOf(application.getSystemService(TelecomManager::class.java))
    private val notifications get() = shadowOf(application.getSystemService(NotificationManager::class.java))

    /**
     * Lazy, so Bob is registered only in tests that use him, and only once per test instance.
     */
    private val bob by lazy { backend.registerUser("acme", "ext-bob", "Bob") }

    private fun loggedIn(): User {
        loginWithUserId("ext-1")
        // Waits for a non-empty sid as well, since the wall and invitations below are keyed by it.
        waitUntil { (currentUser as? CurrentUser.LoggedIn)?.user?.sid?.isNotEmpty() == true }
        return (currentUser as CurrentUser.LoggedIn).user
    }

    /**
     * Bob, in his room, invites [to]: the backend holds the PENDING invitation and puts it on the
     * invitee's user wall (the Sync map "user:<sid>:wall"), created [ageSeconds] ago.
     */
    private fun bobInvites(to: User, ageSeconds: Long = 0): RoomInvitation {
        val invitation = backend.inspect {
            val roomSid = sid("ro")
            // Bob's room is put into the backend state directly, with him as its only ACTIVE
            // participant.
            rooms[roomSid] = Room(roomSid, participants = listOf(RoomParticipant(roomSid, bob.sid, "ext-bob", RoomParticipant.Status.ACTIVE)))
            RoomInvitation(sid = sid("ri"), roomSid = roomSid, fromUserSid = bob.sid, toUserSid = to.sid, toUser = to,
                status = RoomInvitation.Status.PENDING).also { roomInvitations[it.sid] = it }
        }
        // The trampoline scheduler runs the wall write on the calling thread, so the item is on
        // the wall once bobInvites returns.
        UserWall(TwilioUserWallSync(UserSyncClientProvider(application, to.sid, "sync-backend"), Schedulers.trampoline())).add(
            UserWallItem(invitation.sid, Timestamp(seconds = System.currentTimeMillis() / 1000 - ageSeconds),
                UserWallItem.Type.RoomInvitation(invitation))
        )
        return invitation
    }

    /** The self-managed connection of the incoming call that telecom was asked to add, once it shows its UI. */
    private fun ringing(): Connection {
        waitUntil { telecom.allIncomingCalls.isNotEmpty() }
        // single() fails when more or fewer than one call was added; showing the incoming-call UI
        // is the step the notification test depends on.
        return telecom.allowIncomingCall(telecom.allIncomingCalls.single())!!.also { it.onShowIncomingCallUi() }
    }

    private fun invitationStatus(sid: String) = backend.inspect { roomInvitations.getValue(sid).status }

    @Test
    fun `an invitation on the user wall rings with a notification, and the answer accepts it and joins its room`() {
        // Answering joins the room, and the session needs camera and microphone.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Here the backend writes invitations onto walls itself, unlike bobInvites, which writes
        // them directly.
        backend.writeWalls(application)
        val user = loggedIn()
        val invitation = backend.inviteToOwnRoom(bob, "ext-bob", user.sid, app.sid, APP_SECRET)
        val connection = ringing()

        assertEquals("Bob", connection.callerDisplayName)
        val notification = notifications.allNotifications.single()
        assertNotNull(notification.fullScreenIntent)
        // The first action of the call notification answers the call.
        notification.actions[0].actionIntent.send()

        waitUntil { invitationStatus(invitation.sid) == RoomInvitation.Status.ACCEPTED }
        waitUntil { backend.inspect { rooms.getValue(invitation.roomSid).participants.any { it.userSid == user.sid } } }
        // Answering leads to the room activity, started from the application context.
        val started = shadowOf(application).nextStartedActivity
        assertEquals(LanvarioRoomActivity::class.java.name, started.component!!.className)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun `rejecting the call rejects the invitation on the backend`() {
        val invitation = bobInvites(loggedIn())
        // Rejecting through telecom must carry through to the backend.
        ringing().onReject()

        waitUntil { invitationStatus(invitation.sid) == RoomInvitation.Status.REJECTED }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun `only the newest of invitations arriving together rings, and one older than five minutes does not ring`() {
        val user = loggedIn()
        // 301 seconds is just past the five-minute limit of 300 seconds.
        bobInvites(user, ageSeconds = 301)
        val end = System.currentTimeMillis() + 1_500
        // A 1.5 second wait with no call shows the old invitation is skipped, not merely late.
        waitUntil { System.currentTimeMillis() > end }
        assertTrue(telecom.allIncomingCalls.isEmpty())

        bobInvites(user, ageSeconds = 10)
        val newest = bobInvites(user, ageSeconds = 1)
        waitUntil { telecom.allIncomingCalls.isNotEmpty() }
        // The extra second gives a second call time to appear; single() below would fail if it
        // did.
        Thread.sleep(1_000)
        assertEquals(newest.sid, telecom.allIncomingCalls.single().extras.getString("room_invitation_sid"))
    }

    @Test
    fun `an invitation on the user wall without a creation time does not stop later invitations from ringing`() {
        val user = loggedIn()
        // Unlike bobInvites, this invitation carries no toUser.
        val undated = RoomInvitation(sid = "ri-undated", roomSid = "ro-undated", fromUserSid = bob.sid, toUserSid = user.sid,
            status = RoomInvitation.Status.PENDING)
        UserWall(TwilioUserWallSync(UserSyncClientProvider(application, user.sid, "sync-backend"), Schedulers.trampoline())).add(
            UserWallItem(undated.sid, clientCreatedAt = null, type = UserWallItem.Type.RoomInvitation(undated))
        )
        val end = System.currentTimeMillis() + 1_500
        waitUntil { System.currentTimeMillis() > end }
        // The undated item produces no call.
        assertTrue(telecom.allIncomingCalls.isEmpty())

        val invitation = bobInvites(user)
        assertEquals("Bob", ringing().callerDisplayName)
        // The later invitation still rings, and it is the one the call names.
        assertEquals(invitation.sid, telecom.allIncomingCalls.single().extras.getString("room_invitation_sid"))
    }

    @Test
    fun `a session with a remote participant is placed as an outgoing call first, its end ends the call, and it fails when telecom denies it`() {
        loggedIn()
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light) }.setup().get()
        // A REMOTE_PRO participant makes the session need an outgoing call.
        val participant = Lanvario.ParticipantRequest("ext-bob", Lanvario.SessionConfig.REMOTE_PRO)

        // The error callback rethrows so that any failure breaks the test.
        lanvario.startLanvarioActivity(activity, Lanvario.SessionConfig.LOCAL_CUSTOMER, participant) { throw it }
        waitUntil { telecom.allOutgoingCalls.isNotEmpty() }
        // The call's address carries the participant's external id.
        assertEquals("ext-bob", telecom.lastOutgoingCall.address.schemeSpecificPart)
        // Nothing starts until telecom allows the call.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        val connection = telecom.allowOutgoingCall(telecom.lastOutgoingCall)!!
        waitUntil { shadowOf(activity).nextStartedActivity != null }
        // The connection belongs to the SDK's own ConnectionService phone account.
        assertEquals(LanvarioConnectionService::class.java.name,
            connection.extras.getParcelable<android.telecom.PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)!!.componentName.className)
        // Ending the session (the room's end button) ends the telecom call as a local hang-up.
        val impl = Lanvario.get() as LanvarioImpl
        // The ROOM scope's RoomController is only used once room setup has finished.
        waitUntil { impl.sessionController.roomSetupState.blockingFirst() == RoomSetupState.Setup }
        impl.getKoin().getScope(Scope.ROOM.name).get<RoomController>().exitRoom(disconnectCause = LanvarioDisconnectCause.EndedByLocal)
        waitUntil { connection.state == Connection.STATE_DISCONNECTED }
        // EndedByLocal becomes a LOCAL disconnect cause on the telecom connection.
        assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)

        var denied: Throwable? = null
        lanvario.startLanvarioActivity(activity, Lanvario.SessionConfig.LOCAL_CUSTOMER, participant) { denied = it }
        // Two calls in total: the first, ended one and the new attempt.
        waitUntil { telecom.allOutgoingCalls.size == 2 }
        telecom.denyOutgoingCall(telecom.lastOutgoingCall)
        waitUntil { denied != null }
        // A denied call fails the start with OutgoingCallDeniedException, and no room activity is
        // started.
        assertTrue(denied is OutgoingCallDeniedException)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
