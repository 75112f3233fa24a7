package pro.lanvario.example

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.lanvario.sdk.Lanvario

/** Runs the example host app under Robolectric: its Application, then its Activity until the last call returned. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleAppTest {

    @After
    fun stop() {
        Lanvario.shutdown()
        (RuntimeEnvironment.getApplication() as ExampleApplication).backend.close()
    }

    @Test
    fun `the example logs in and every call of the start returns a result`() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // The deadline is 30 s; the check below fails with the results gathered so far, which
        // shows the call that never returned.
        val end = System.currentTimeMillis() + 30_000
        while (!activity.done) {
            // Runs what has been posted to the main looper, where the activity's callbacks run;
            // the sleep gives background work time between passes.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "Timed out after ${activity.results}" }
            Thread.sleep(10)
        }
        assertEquals("LoggedIn", activity.results["login"])
        // In the activity, verifyTerms runs before acceptTerms(true), so it still sees the terms
        // as not accepted.
        assertEquals("UserTermsNotAccepted", activity.results["verifyTerms"])
        // This entry comes from the Intent the activity builds itself with EXIT_CODE_EXIT, not
        // from a real room activity.
        assertEquals(Lanvario.EXIT_CODE_EXIT, activity.results["getExitCode"])
        // The test fails if any result prints with a name starting with Error, and the message
        // lists every result.
        assertTrue(activity.results.toString(), activity.results.values.none { it.startsWith("Error") })
    }
}
