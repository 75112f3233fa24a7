/*
 * Checks LanvarioApi's wire format against a MockWebServer. A standalone Koin app loads the SDK's
 * apiModule, with a baseUrl pointing at the server and a fixed appId. The test checks the method,
 * path and Accept header of a GET and decodes a PUT's protobuf body back into an
 * IdentifyUserRequest. It also checks that the same getApp reply is decoded whether it arrives as
 * protobuf or as JSON.
 */
package pro.lanvario.sdk.internal.api

import org.robolectric.RuntimeEnvironment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import pbandk.decodeFromByteArray
import pbandk.encodeToByteArray
import pbandk.json.encodeToJsonString
import pro.lanvario.commons.model.proto.IdentifyUserRequest
import pro.lanvario.commons.model.proto.App
import pro.lanvario.commons.model.proto.AppPlatform
import pro.lanvario.commons.model.proto.GetAppResponse

@RunWith(RobolectricTestRunner::class)
class LanvarioApiTest {
    /**
     * The server is started while the test object is built, so its URL exists when Koin resolves
     * the baseUrl single.
     */
    private val server = MockWebServer().apply { start() }
    private val koin = koinApplication {
        androidContext(RuntimeEnvironment.getApplication())
        modules(apiModule, module {
            single(named("baseUrl")) { server.url("/").toString() }
            single(named("appId")) { "app-1" }
        })
    }.koin
    /**
     * The api is resolved eagerly from this Koin app and not from the SDK's global one.
     */
    private val api = koin.get<LanvarioApi>()

    /** Closing the Koin app frees apiModule for the SDK's own Koin app in later tests. */
    @After
    fun tearDown() {
        server.shutdown()
        koin.close()
    }

    @Test
    fun `a request body goes out as protobuf and a protobuf or JSON reply is decoded`() {
        val app = App(sid = "app-1", platform = AppPlatform.ANDROID, platformAppId = "pro.lanvario.host")
        // The server replies in the order the responses are queued: protobuf getApp, JSON getApp,
        // then an empty protobuf reply for identifyUser.
        server.enqueue(MockResponse().setHeader("Content-Type", "application/protobuf")
            .setBody(Buffer().write(GetAppResponse(app = app).encodeToByteArray())))
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(GetAppResponse(app = app).encodeToJsonString(PbandkConverterFactory.JSON_CONFIG)))
        server.enqueue(MockResponse().setHeader("Content-Type", "application/protobuf"))

        assertEquals(app, api.getApp("app-1").blockingGet().app)
        // The Accept header asks for protobuf even though the server may answer in JSON.
        assertEquals("GET /v1/apps/app-1 application/protobuf", server.takeRequest().let { "${it.method} ${it.path} ${it.getHeader("Accept")}" })
        assertEquals(app, api.getApp("app-1").blockingGet().app)
        // The second getApp request is taken off the server's queue, so the next takeRequest
        // returns identifyUser's request.
        server.takeRequest()

        api.identifyUser("us-1", "dv-1", isExpert = true, name = "Ada").blockingGet()
        val sent = server.takeRequest()
        assertEquals("PUT /v1/users/us-1", "${sent.method} ${sent.path}")
        assertEquals(IdentifyUserRequest(deviceSid = "dv-1", isExpert = true, name = "Ada"),
            IdentifyUserRequest.decodeFromByteArray(sent.body.readByteArray()))
    }
}
