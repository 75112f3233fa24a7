/*
 * Robolectric tests of the SDK's entry points, run against the stub backend and helpers from
 * SdkTest (backend, app, lanvario, currentUser, initialize, loginWithUserId, await, waitUntil).
 * Each test begins with an initialized instance. Tests that need other device conditions, another
 * backend app or a fresh start call Lanvario.shutdown, change the shadowed state and initialize
 * again. The backend records each call as a "METHOD path" string, so tests can check which
 * requests the SDK made and how many times.
 */
package pro.lanvario.sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ConfigurationInfo
import android.app.ActivityManager
import android.content.Context
import com.google.ar.core.ArCoreApk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.lanvario.sdk.internal.LanvarioException
import pro.lanvario.sdk.internal.model.CurrentUser
import pro.lanvario.sdk.testing.SdkTest

/** The start of the SDK: initialize/get/shutdown, login, logout, support checks, permissions, exit code. */
@RunWith(RobolectricTestRunner::class)
internal class LanvarioStartTest : SdkTest() {

    @Test
    fun `initialize gives the instance that get returns, shutdown drops it, and a restart restores the login`() {
        // The instance SdkTest created is the one the static accessor hands out.
        assertSame(lanvario, Lanvario.get())
        assertEquals(Lanvario.LoginCompletionResult.LoggedIn, loginWithUserId("ext-1"))

        Lanvario.shutdown()
        // Once shut down, get throws instead of returning a stale or null instance.
        assertThrows(IllegalStateException::class.java) { Lanvario.get() }

        // A new instance logs in on its own from what the first one stored, so no login call
        // follows here.
        lanvario = initialize()
        // The restore runs asynchronously, so the test polls until the state turns LoggedIn.
        waitUntil { currentUser is CurrentUser.LoggedIn }
        // The assertion expects registerUser for an existing external id to give back the sid the
        // first login created, so the restored user is that same user.
        assertEquals(backend.registerUser("acme", "ext-1").sid, (currentUser as CurrentUser.LoggedIn).user.sid)
        // The restore exchanges the stored refresh token at the token endpoint instead of logging
        // in from the profile again.
        assertTrue(backend.inspect { requests.any { it == "POST /auth/token" } })
    }

    @Test
    fun `login from a user profile by user id and app secret, by ID token and by invitation code`() {
        assertEquals(Lanvario.LoginCompletionResult.LoggedIn, loginWithUserId("ext-1"))
        val loggedIn = currentUser as CurrentUser.LoggedIn
        assertEquals("Ada", loggedIn.user.name)
        assertEquals("ext-1", loggedIn.user.externalSid)
        // containsAll ignores order and any extra requests, so only the presence of each call is
        // checked; the device PUT is matched with its trailing slash exactly as recorded.
        assertTrue(backend.inspect { requests }.containsAll(listOf(
            "GET /v1/apps/${app.sid}", "PUT /v1/devices/", "GET /v1/users/${loggedIn.user.sid}",
            "PUT /v1/users/${loggedIn.user.sid}", "POST /v1/users/${loggedIn.user.sid}/tokens"
        )))
        // The profile name reached the backend through the user PUT, not only the local state.
        assertEquals("Ada", backend.inspect { users.getValue(loggedIn.user.sid).name })

        val byIdToken = await<Lanvario.LoginCompletionResult> {
            // An ID token for another external id replaces the current login with that user.
            lanvario.login(Lanvario.UserProfile(Lanvario.User.withIdToken(backend.issueIdToken(app.sid, "ext-2")), expert = true), it)
        }
        assertEquals(Lanvario.LoginCompletionResult.LoggedIn, byIdToken)
        assertEquals("ext-2", (currentUser as CurrentUser.LoggedIn).user.externalSid)

        val invitation = backend.createInvitation(loggedIn.user.sid, "Bob")
        val byCode = await<Lanvario.LoginCompletionResult> {
            lanvario.login(Lanvario.UserProfile(Lanvario.User.withInvitationCode(invitation.code), expert = false), it)
        }
        assertEquals(Lanvario.LoginCompletionResult.LoggedIn, byCode)
        // inviteeOf maps the code to the user the invitation logged in, which must be the current
        // one.
        assertEquals(backend.inspect { inviteeOf[invitation.code] }, (currentUser as CurrentUser.LoggedIn).user.sid)

        val wrongToken = await<Lanvario.LoginCompletionResult> {
            lanvario.login(Lanvario.UserProfile(Lanvario.User.withIdToken("not-a-token"), expert = false), it)
        }
        // A malformed token is reported as an Error result through the callback, not thrown.
        assertTrue(wrongToken is Lanvario.LoginCompletionResult.Error)
    }

    @Test
    fun `the login fails when the backend's app is not this Android app`() {
        Lanvario.shutdown()
        // The backend app is registered under another package name, so it does not match the test
        // application.
        lanvario = initialize(backend.registerApp("acme", "com.example.other", APP_SECRET).sid)
        val result = loginWithUserId("ext-1")
        assertTrue((result as Lanvario.LoginCompletionResult.Error).error is LanvarioException)
        assertTrue(currentUser is CurrentUser.LoggedOut)
    }

    @Test
    fun `logout ends the login and forgets the refresh token`() {
        loginWithUserId("ext-1")
        lanvario.logout()
        assertTrue(currentUser is CurrentUser.LoggedOut)

        Lanvario.shutdown()
        lanvario = initialize()
        // The state to check is the one already present, so there is nothing to poll for; the
        // pause gives a restore attempt time to happen if a refresh token had survived.
        Thread.sleep(200)
        assertTrue(currentUser is CurrentUser.LoggedOut)
    }

    @Test
    fun `checkSupport reports AR from ARCore and tutorials from ARCore and OpenGL ES 3`() {
        Lanvario.shutdown()
        // Availability is set before initialize so that the new instance's checks see it.
        ArCoreApk.setAvailability(ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED)
        shadowOf(application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x30002 })
        lanvario = initialize()
        // An ARCore that is supported but not installed still counts as AR support.
        assertEquals(Lanvario.FeatureSupportResult.IsSupported, await { lanvario.checkSupport(Lanvario.Feature.AR, resultCallback = it) })
        assertEquals(Lanvario.FeatureSupportResult.IsSupported, await { lanvario.checkSupport(Lanvario.Feature.AR, Lanvario.Feature.TUTORIAL, resultCallback = it) })

        Lanvario.shutdown()
        ArCoreApk.setAvailability(ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE)
        lanvario = initialize()
        try {
            assertEquals(Lanvario.FeatureSupportResult.NotSupported, await { lanvario.checkSupport(Lanvario.Feature.AR, resultCallback = it) })
            // With ARCore unable to run, tutorials are reported unsupported too.
            assertEquals(Lanvario.FeatureSupportResult.NotSupported, await { lanvario.checkSupport(Lanvario.Feature.TUTORIAL, resultCallback = it) })
        } finally {
            // ArCoreApk availability is static and would leak into later tests, so it is put back
            // even when an assertion fails.
            ArCoreApk.setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED)
        }
    }

    @Test
    fun `the camera and the microphone are required, and a session does not start without them`() {
        // The list order is camera first, then microphone.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), lanvario.requiredPermissions)
        // No permission has been granted yet, so every required one is missing.
        assertEquals(lanvario.requiredPermissions, lanvario.getMissingPermissions(application))

        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), lanvario.getMissingPermissions(application))

        val activity = org.robolectric.Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        // The refusal comes through the error callback as a PermissionException that lists only
        // the permissions still missing.
        val error = await<Throwable> { lanvario.startLanvarioActivity(activity, Lanvario.SessionConfig.LOCAL_CUSTOMER, null, it) }
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), (error as pro.lanvario.sdk.internal.PermissionException).missingPermissions)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun `getExitCode reads the room activity's result`() {
        val request = pro.lanvario.sdk.internal.LanvarioImpl.LANVARIO_ROOM_REQUEST
        val data = Intent().putExtra(Lanvario.EXTRA_EXIT_CODE, Lanvario.EXIT_CODE_HELP)
        assertEquals(Lanvario.EXIT_CODE_HELP, lanvario.getExitCode(request, Activity.RESULT_OK, data))
        // A cancelled result maps to the error code even when the data carries an exit code.
        assertEquals(Lanvario.EXIT_CODE_ERROR, lanvario.getExitCode(request, Activity.RESULT_CANCELED, data))
        assertEquals(Lanvario.EXIT_CODE_ERROR, lanvario.getExitCode(request, Activity.RESULT_OK, null))
        // Another request code yields null, so hosts can tell the SDK's results apart from their
        // own.
        assertNull(lanvario.getExitCode(request + 1, Activity.RESULT_OK, data))
    }

    @Test
    fun `an access token that the backend refuses with 401 is refreshed with the refresh token`() {
        loginWithUserId("ext-1")
        backend.expireAccessTokens()
        val before = backend.inspect { requests.count { it == "POST /auth/token" } }

        // The first call gets a 401, the SDK refreshes and retries; a real terms result shows the
        // retry completed.
        val result = await<Lanvario.VerifyTermsResult> { lanvario.verifyTerms(it) }

        assertEquals(Lanvario.VerifyTermsResult.UserTermsNotAccepted, result)
        // Exactly one refresh is made for the refused call.
        assertEquals(before + 1, backend.inspect { requests.count { it == "POST /auth/token" } })
    }

    @Test
    fun `the SDK's log messages go to the log service of the configured environment`() {
        loginWithUserId("pro-1")
        val invitation = backend.createInvitation((currentUser as CurrentUser.LoggedIn).user.sid, "Bob")
        // The invitation-code overload of login, with false for its flag.
        await<Lanvario.LoginInvitationResult> { lanvario.login(invitation.code, false, it) }

        // Log lines reach the backend asynchronously.
        waitUntil { backend.inspect { logs.any { "Successfully used invitation code" in it } } }
        val log = backend.inspect { logs.first { "Successfully used invitation code" in it } }
        // The log is passed as the failure message; the entry carries the service and level fields
        // as JSON.
        assertTrue(log, "\"service\":\"android-sdk\"" in log && "\"name\":\"INFO\"" in log)
    }
}
