package pro.lanvario.sdk.testing

import android.app.Activity
import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Bundle
import android.os.PersistableBundle
import org.junit.Assert.assertTrue
import android.os.Looper
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.utils.LottieValueAnimator
import java.util.concurrent.atomic.AtomicReference
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pbandk.Message
import pbandk.decodeFromByteArray
import pbandk.encodeToByteArray
import pro.lanvario.model.proto.AuthTokenResponse
import pro.lanvario.sdk.Lanvario
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.LanvarioImpl
import pro.lanvario.commons.model.proto.App
import pro.lanvario.commons.model.proto.CreateRoomInvitationRequest
import pro.lanvario.commons.model.proto.CreateRoomInvitationResponse
import pro.lanvario.commons.model.proto.CreateRoomRequest
import pro.lanvario.commons.model.proto.CreateRoomResponse
import pro.lanvario.commons.model.proto.CreateRoomTokenRequest
import pro.lanvario.commons.model.proto.RoomInvitation
import pro.lanvario.commons.model.proto.User
import pro.lanvario.sdk.internal.model.CurrentUser
import pro.lanvario.stubs.backend.LanvarioBackend

/**
 * Starts the backend stand-in [LanvarioBackend] with the company `acme` and an app for the test
 * application's package, and initializes the SDK against it the way a host app does; shuts both
 * down after each test.
 */
internal abstract class SdkTest {
    protected val application: Application = RuntimeEnvironment.getApplication()
    protected val backend = LanvarioBackend()
    protected lateinit var app: App
    protected lateinit var lanvario: Lanvario

    @Before
    fun startSdk() {
        backend.start()
        backend.installTrust()
        backend.registerCompany("acme", "Acme")
        app = backend.registerApp("acme", application.packageName, APP_SECRET)
        lanvario = initialize()
    }

    @After
    fun stopSdk() {
        Lanvario.shutdown()
        backend.close()
    }

    protected fun initialize(appSid: String = app.sid): Lanvario = Lanvario.initialize(
        Lanvario.Configuration(application, appSid, APP_SECRET, Lanvario.Environment(backend.domain))
    )

    protected val currentUser: CurrentUser
        get() = (Lanvario.get() as LanvarioImpl).sessionController.currentUser.blockingFirst()

    /** Logs in a user by external user id and the app secret, and waits for the result. */
    protected fun loginWithUserId(userId: String): Lanvario.LoginCompletionResult = await { callback ->
        lanvario.login(Lanvario.UserProfile.builder(Lanvario.User.withUserId(userId), false).name("Ada").build(), callback)
    }

    /**
     * Makes the call with a callback and runs the main looper until the callback has had its
     * result (the SDK delivers results on the main thread).
     */
    protected fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val result = AtomicReference<Any?>(NONE)
        call { result.set(it) }
        waitUntil { result.get() !== NONE }
        @Suppress("UNCHECKED_CAST")
        return result.get() as T
    }

    /** What the OS does for a scheduled job: start the bound JobService with its parameters. */
    protected fun runJob(service: JobService, jobId: Int, extras: PersistableBundle) {
        val constructor = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        constructor.isAccessible = true
        var jobIdGiven = false
        val arguments = constructor.parameterTypes.map { type ->
            when (type) {
                Int::class.javaPrimitiveType -> if (jobIdGiven) 0 else jobId.also { jobIdGiven = true }
                Boolean::class.javaPrimitiveType -> false
                PersistableBundle::class.java -> extras
                Bundle::class.java -> Bundle()
                else -> null
            }
        }
        assertTrue(service.onStartJob(constructor.newInstance(*arguments.toTypedArray()) as JobParameters))
    }

    protected fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + TIMEOUT_MS
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Waits for [condition] in the room activity. The room fragment follows the end of the logo
     * animation's last play (repeat count 0 once the room is set up); Lottie does not run that
     * animation under Robolectric, so this ends it.
     */
    protected fun waitInRoom(room: Activity, condition: () -> Boolean) {
        val logo = room.findViewById<LottieAnimationView>(R.id.lanvarioLogoAnimation)
        var logoEnded = false
        waitUntil {
            if (!logoEnded && logo.repeatCount == 0) {
                logoEnded = true
                val drawable = LottieAnimationView::class.java.getDeclaredField("lottieDrawable").apply { isAccessible = true }.get(logo)
                (LottieDrawable::class.java.getDeclaredField("animator").apply { isAccessible = true }.get(drawable) as LottieValueAnimator).endAnimation()
            }
            condition()
        }
    }

    protected companion object {
        const val APP_SECRET = "s3cret"
        private val NONE = Any()
        private const val TIMEOUT_MS = 15_000L
    }
}

/**
 * A call of [externalUserId], a user of the company, to the backend stand-in as that user's own app
 * makes it (a password grant with the app secret, then the API); the response body.
 */
internal fun LanvarioBackend.callAs(externalUserId: String, appSid: String, secret: String, path: String, body: Message): ByteArray {
    val client = OkHttpClient.Builder().sslSocketFactory(sslSocketFactory, trustManager).build()
    val grant = FormBody.Builder().add("grant_type", "password").add("username", externalUserId)
        .add("password", secret).add("client_id", appSid).build()
    val token = client.newCall(Request.Builder().url("$baseUrl/auth/token").post(grant).build()).execute()
        .use { AuthTokenResponse.decodeFromByteArray(it.body!!.bytes()) }
    return client.newCall(Request.Builder().url(baseUrl + path).header("Authorization", "Bearer ${token.accessToken}")
        .post(body.encodeToByteArray().toRequestBody()).build()).execute()
        .use { check(it.isSuccessful) { "$path: ${it.code}" }; it.body!!.bytes() }
}

/**
 * [from] (external id [fromUserId]) creates and joins a room of their own and invites [toUserSid]
 * there, over the REST API; the invitation, which the backend writes on the invitee's user wall
 * when its walls are on.
 */
internal fun LanvarioBackend.inviteToOwnRoom(from: User, fromUserId: String, toUserSid: String, appSid: String, secret: String): RoomInvitation {
    val room = CreateRoomResponse.decodeFromByteArray(callAs(fromUserId, appSid, secret, "/v1/rooms", CreateRoomRequest(from.sid))).room!!
    callAs(fromUserId, appSid, secret, "/v1/rooms/${room.sid}/participants/${from.sid}/tokens", CreateRoomTokenRequest())
    return CreateRoomInvitationResponse.decodeFromByteArray(callAs(fromUserId, appSid, secret, "/v1/rooms/${room.sid}/invitations",
        CreateRoomInvitationRequest(from.sid, toUserSid = toUserSid))).roomInvitation!!
}
