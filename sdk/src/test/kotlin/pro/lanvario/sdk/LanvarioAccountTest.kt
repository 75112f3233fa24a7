/*
 * Exercises the SDK's account API under Robolectric against an in-process backend stub: invitation
 * login, sending invitations, country and company-setting lookups, terms acceptance, and turning a
 * redeemed invitation into a room launch or a pending-invitation dialog. Each test logs in first,
 * then seeds or inspects backend state. It then drives one asynchronous call through await and
 * checks the typed result it returns. Tests that touch UI call activity() first, for a themed host
 * with camera and audio granted. They then use dialog() or startedRoom() to find what that host
 * went on to show or launch.
 */
package pro.lanvario.sdk

import android.Manifest
import android.content.pm.ActivityInfo
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.lanvario.commons.model.proto.Country
import pro.lanvario.commons.model.proto.DeliveryType
import pro.lanvario.sdk.internal.InvitationMismatchException
import pro.lanvario.sdk.internal.ParticipantRequestInternal
import pro.lanvario.sdk.internal.model.CurrentUser
import pro.lanvario.sdk.internal.ui.PendingInvitationDialogFragment
import pro.lanvario.sdk.testing.SdkTest

/** The invitation and account API: invitation login, invitations, countries, company settings, terms. */
@RunWith(RobolectricTestRunner::class)
internal class LanvarioAccountTest : SdkTest() {

    @Test
    fun `login with an invitation code gives the invitation's details, or says why it cannot`() {
        // The logged-in pro becomes the inviter, and its sid is what the backend attaches to the
        // invitation as the sender.
        loginWithUserId("pro-1")
        val pro = (currentUser as CurrentUser.LoggedIn).user
        val invitation = backend.createInvitation(pro.sid, "Bob")

        // Redeeming the code replaces the current user with the invitee, so the name checked at
        // the end is the invitee's and not the pro's.
        val result = await<Lanvario.LoginInvitationResult> { lanvario.login(invitation.code, false, it) }

        val details = (result as Lanvario.LoginInvitationResult.LoggedIn).invitation
        assertEquals(invitation.code, details.invitationCode)
        assertEquals("Ada", details.fromName)
        assertEquals(pro.sid, details.fromRemoteId)
        assertEquals("acme", details.fromCompanyCode)
        assertEquals("Acme", details.fromCompanyName)
        assertEquals("Bob", details.toName)
        // The backend keeps the expiry in seconds, while the SDK exposes a Date in milliseconds;
        // 60 seconds must read as 60000 ms. The !! also requires both sides to carry an expiry.
        assertEquals(invitation.expiresAt!!.seconds * 1000, details.expiresAt!!.time)
        assertEquals("Bob", (currentUser as CurrentUser.LoggedIn).user.name)

        val consumed = backend.createInvitation(pro.sid, "Carol")
        // Flagging the stored invitation as consumed straight in the backend map is enough for
        // login to answer InvitationConsumed; a code the backend never issued gives
        // InvitationInvalid instead.
        backend.inspect { invitations[consumed.code] = consumed.copy(consumed = true) }
        assertEquals(Lanvario.LoginInvitationResult.Error.InvitationConsumed,
            await<Lanvario.LoginInvitationResult> { lanvario.login(consumed.code, false, it) })
        assertEquals(Lanvario.LoginInvitationResult.Error.InvitationInvalid,
            await<Lanvario.LoginInvitationResult> { lanvario.login("no-such-code", false, it) })
    }

    @Test
    fun `createInvitation sends an invitation from the user's company`() {
        loginWithUserId("pro-1")

        // A PHONE invitation with a number is expected to go out as SMS, and the reference id
        // reaches the backend unchanged.
        val result = await<Lanvario.CreateInvitationResult> {
            lanvario.createInvitation("Bob", "ref-7", "+14155550123", Lanvario.InvitationType.PHONE, it)
        }

        val invitation = (result as Lanvario.CreateInvitationResult.InvitationCreated).invitation
        // single() also checks that this one call sent exactly one invitation.
        val sent = backend.inspect { sentInvitations.single() }
        assertEquals("acme", sent.companyCode)
        assertEquals(DeliveryType.SMS, sent.deliveryType)
        assertEquals("ref-7", sent.referenceId)
        assertEquals("Bob", invitation.toName)
        assertEquals("Ada", invitation.fromName)
        // The invitation URL is the backend's domain plus an invite path ending in the new
        // invitation code.
        assertEquals("https://${backend.domain}/invite/${invitation.invitationCode}", invitation.url)
        assertEquals(Lanvario.InvitationType.PHONE, invitation.invitationType)

        // Bad input comes back as a typed error, not an exception: an unparseable number gives
        // InvalidPhoneNumber, and a blank name gives InvalidUserName even for a LINK invitation
        // that needs no number.
        assertEquals(Lanvario.CreateInvitationResult.Error.InvalidPhoneNumber, await<Lanvario.CreateInvitationResult> {
            lanvario.createInvitation("Bob", null, "not a number", Lanvario.InvitationType.PHONE, it)
        })
        assertEquals(Lanvario.CreateInvitationResult.Error.InvalidUserName, await<Lanvario.CreateInvitationResult> {
            lanvario.createInvitation(" ", null, null, Lanvario.InvitationType.LINK, it)
        })
    }

    @Test
    fun `getSupportedCountries lists the backend's countries`() {
        // The backend's list is cleared first so the result must be exactly these two, in this
        // order, each proto Country mapped field by field onto the SDK's Country.
        backend.inspect { countries.clear(); countries += listOf(Country("1", "US", "United States"), Country("49", "DE", "Germany")) }
        loginWithUserId("pro-1")
        val result = await<Lanvario.SupportedCountriesResult> { lanvario.getSupportedCountries(it) }
        assertEquals(
            listOf(Lanvario.Country("1", "US", "United States"), Lanvario.Country("49", "DE", "Germany")),
            (result as Lanvario.SupportedCountriesResult.SupportedCountries).countries
        )
    }

    @Test
    fun `getCompanySettings gives the company's terms and privacy URLs`() {
        // These two setting keys supply the user agreement's terms URL and privacy URL
        // respectively.
        backend.setCompanySetting("acme", "CUSTOMER_TS_AND_CS_URL", "https://acme.test/terms")
        backend.setCompanySetting("acme", "CUSTOMER_PRIVACY_POLICY_URL", "https://acme.test/privacy")
        loginWithUserId("pro-1")
        val result = await<Lanvario.CompanySettingsResult> { lanvario.getCompanySettings("acme", it) }
        assertEquals(
            Lanvario.LanvarioUserAgreement("https://acme.test/terms", "https://acme.test/privacy"),
            (result as Lanvario.CompanySettingsResult.Success).companySettings.userAgreement
        )
        // An unknown company code yields the Error result rather than throwing.
        assertTrue(await<Lanvario.CompanySettingsResult> { lanvario.getCompanySettings("nope", it) } is Lanvario.CompanySettingsResult.Error)
    }

    @Test
    fun `acceptTerms records the user's answer and verifyTerms reads it back`() {
        loginWithUserId("pro-1")
        // A new user starts with terms not accepted. The later acceptTerms(false) turns an
        // accepted answer back, so each call overwrites the stored answer rather than setting it
        // once.
        assertEquals(Lanvario.VerifyTermsResult.UserTermsNotAccepted, await<Lanvario.VerifyTermsResult> { lanvario.verifyTerms(it) })

        assertEquals(Lanvario.AcceptTermsResult.Success, await<Lanvario.AcceptTermsResult> { lanvario.acceptTerms(true, it) })
        assertEquals(Lanvario.VerifyTermsResult.UserTermsAccepted, await<Lanvario.VerifyTermsResult> { lanvario.verifyTerms(it) })

        assertEquals(Lanvario.AcceptTermsResult.Success, await<Lanvario.AcceptTermsResult> { lanvario.acceptTerms(false, it) })
        assertEquals(Lanvario.VerifyTermsResult.UserTermsNotAccepted, await<Lanvario.VerifyTermsResult> { lanvario.verifyTerms(it) })
    }

    private fun activity(): AppCompatActivity {
        // Permissions are granted on the application before any session is started from this host.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // AppCompat views and dialogs need an AppCompat theme, so it is set on the instance before
        // setup() drives the activity to resumed.
        return Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light) }
            .setup().get()
    }

    /** The pending-invitation dialog that [activity] shows. */
    private fun dialog(activity: AppCompatActivity): PendingInvitationDialogFragment {
        // Idling the main looper runs pending fragment transactions, waitUntil keeps polling if
        // the dialog is added later, and single() fails if two dialogs were stacked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        waitUntil { activity.supportFragmentManager.fragments.filterIsInstance<PendingInvitationDialogFragment>().size == 1 }
        return activity.supportFragmentManager.fragments.filterIsInstance<PendingInvitationDialogFragment>().single()
    }

    /** The room activity that [activity] started, waiting for it, and its remote participant request. */
    private fun startedRoom(activity: AppCompatActivity): ParticipantRequestInternal? {
        var started: android.content.Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null one is kept in
        // started as soon as it appears.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        // The launch must target the room activity; its participant request travels as a
        // parcelable extra under this key, and null means none was sent.
        assertEquals(LanvarioRoomActivity::class.java.name, started!!.component!!.className)
        return started!!.getParcelableExtra("pro.lanvario.sdk.INITIAL_PARTICIPANT_REQUEST")
    }

    @Test
    fun `a redeemed invitation starts its session, and only the invitation that was redeemed`() {
        loginWithUserId("pro-1")
        val pro = (currentUser as CurrentUser.LoggedIn).user
        val other = backend.createInvitation(pro.sid, "Carol")
        // Both invitations come from the same pro, but only the second is redeemed, so other holds
        // a real code that this user did not log in with.
        val invitation = (await<Lanvario.LoginInvitationResult> { lanvario.login(backend.createInvitation(pro.sid, "Bob").code, false, it) }
                as Lanvario.LoginInvitationResult.LoggedIn).invitation
        val activity = activity()

        // The redeemed details with the other code swapped in must fail through the error callback
        // with InvitationMismatchException instead of starting a room.
        val mismatch = await<Throwable> {
            lanvario.startLanvarioActivity(activity, invitation.copy(invitationCode = other.code), Lanvario.SessionConfig.LOCAL_CUSTOMER, it)
        }
        assertTrue(mismatch is InvitationMismatchException)

        // With the matching invitation the room launches, and the invitee's session pairs with the
        // inviting pro as a REMOTE_PRO participant.
        lanvario.startLanvarioActivity(activity, invitation, Lanvario.SessionConfig.LOCAL_CUSTOMER) { }
        val participant = startedRoom(activity)!!
        assertEquals(pro.sid, participant.remoteUserId)
        assertEquals(Lanvario.SessionConfig.REMOTE_PRO, participant.sessionConfig)
    }

    @Test
    fun `the deprecated one-step start logs in with the code and starts the invitation's session`() {
        loginWithUserId("pro-1")
        val pro = (currentUser as CurrentUser.LoggedIn).user
        val code = backend.createInvitation(pro.sid, "Bob").code
        val activity = activity()

        // The deprecated call does both steps from the bare code: it logs in as the invitee, then
        // launches the room with the inviter as the remote participant.
        @Suppress("DEPRECATION")
        lanvario.startLanvarioActivityForInvitation(code, activity, Lanvario.SessionConfig.LOCAL_CUSTOMER)

        assertEquals(pro.sid, startedRoom(activity)!!.remoteUserId)
        assertEquals("Bob", (currentUser as CurrentUser.LoggedIn).user.name)
    }

    @Test
    fun `the pending invitation dialog reports a decline, and an accept before it starts the session`() {
        loginWithUserId("pro-1")
        val pro = (currentUser as CurrentUser.LoggedIn).user
        val invitation = (await<Lanvario.LoginInvitationResult> { lanvario.login(backend.createInvitation(pro.sid, "Bob").code, false, it) }
                as Lanvario.LoginInvitationResult.LoggedIn).invitation
        val activity = activity()
        val results = mutableListOf<Lanvario.InvitationDialogResult>()

        // The same host shows the dialog twice: its back button reports InviteDeclined, and its
        // accept button reports InviteAccepted and also launches the room.
        lanvario.showInvitationDialog(invitation, activity) { results += it }
        dialog(activity).requireView().findViewById<android.view.View>(R.id.invitation_back_btn)!!.performClick()
        assertEquals(invitation.invitationCode, (results.single() as Lanvario.InvitationDialogResult.InviteDeclined).invitationCode)

        lanvario.showInvitationDialog(invitation, activity) { results += it }
        dialog(activity).requireView().findViewById<android.view.View>(R.id.accept_invitation_button)!!.performClick()
        assertEquals(invitation.invitationCode, (results.last() as Lanvario.InvitationDialogResult.InviteAccepted).invitationCode)
        assertNotNull(startedRoom(activity))
    }

    @Test
    fun `the pending invitation dialog is shown again when its activity is recreated`() {
        loginWithUserId("pro-1")
        val pro = (currentUser as CurrentUser.LoggedIn).user
        val invitation = (await<Lanvario.LoginInvitationResult> { lanvario.login(backend.createInvitation(pro.sid, "Bob").code, false, it) }
                as Lanvario.LoginInvitationResult.LoggedIn).invitation
        // The theme goes on the activity's manifest entry, so that the recreated activity has it too.
        shadowOf(application.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = AppCompatActivity::class.java.name; packageName = application.packageName
            theme = androidx.appcompat.R.style.Theme_AppCompat_Light
        })
        // No theme is set on this instance, because recreate() builds a fresh one that gets its
        // theme only from the manifest entry registered above.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        lanvario.showInvitationDialog(invitation, controller.get()) { }
        // The dialog has to be showing before recreation so that the fragment manager saves it
        // with the activity's state.
        dialog(controller.get())

        // recreate() destroys the activity and rebuilds it from saved state; the restored dialog
        // must show again with the inviter's name, which proves its invitation survived.
        controller.recreate()

        val recreated = dialog(controller.get())
        assertEquals("Ada", recreated.requireView().findViewById<TextView>(R.id.invitation_from_name_text_view).text.toString())
        assertTrue(recreated.requireDialog().isShowing)
    }
}
