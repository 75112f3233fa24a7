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
import pro.lanvario.commons.model.proto.IdentifyUserResponse
import pro.lanvario.commons.model.proto.User

@RunWith(RobolectricTestRunner::class)
class LanvarioApiTest {
    private val server = MockWebServer().apply { start() }
    private val koin = koinApplication {
        androidContext(RuntimeEnvironment.getApplication())
        modules(apiModule, module {
            single(named("baseUrl")) { server.url("/").toString() }
            single(named("appId")) { "app-1" }
        })
    }.koin
    private val api = koin.get<LanvarioApi>()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun `a request body goes out as protobuf and a protobuf or JSON reply is decoded`() {
        val user = User(sid = "us-1", name = "Ada")
        server.enqueue(MockResponse().setHeader("Content-Type", "application/protobuf")
            .setBody(Buffer().write(IdentifyUserResponse(user = user).encodeToByteArray())))
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(IdentifyUserResponse(user = user).encodeToJsonString(PbandkConverterFactory.JSON_CONFIG)))

        assertEquals(user, api.identifyUser("us-1", "dv-1", isExpert = true, name = "Ada").blockingGet().user)
        val sent = server.takeRequest()
        assertEquals("PUT /v1/users/us-1", "${sent.method} ${sent.path}")
        assertEquals("application/protobuf", sent.getHeader("Accept"))
        val request = IdentifyUserRequest.decodeFromByteArray(sent.body.readByteArray())
        assertEquals("dv-1", request.deviceSid)
        assertEquals(true, request.isExpert)

        assertEquals(user, api.identifyUser("us-1", "dv-1", isExpert = false).blockingGet().user)
    }
}
