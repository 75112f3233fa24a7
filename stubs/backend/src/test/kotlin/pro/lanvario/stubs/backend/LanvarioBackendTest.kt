// Stand-in for the Lanvario REST backend: a short check of its server with a plain OkHttp client.
package pro.lanvario.stubs.backend

import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import pbandk.Message
import pbandk.decodeFromByteArray
import pbandk.encodeToByteArray
import pro.lanvario.commons.model.proto.AppPlatform
import pro.lanvario.commons.model.proto.CreateRoomRequest
import pro.lanvario.commons.model.proto.CreateRoomResponse
import pro.lanvario.commons.model.proto.CreateRoomTokenRequest
import pro.lanvario.commons.model.proto.CreateRoomTokenResponse
import pro.lanvario.commons.model.proto.GetAppResponse
import pro.lanvario.commons.model.proto.RoomParticipant
import pro.lanvario.model.proto.AuthTokenResponse

class LanvarioBackendTest {
    private val backend = LanvarioBackend().start().apply { installTrust() }

    // A default client, as the SDK builds it: the name comes from the hosts file, the trust from installTrust().
    private val client = OkHttpClient()

    @After
    fun tearDown() = backend.close()

    private fun <T : Message> call(path: String, token: String?, body: Message?, reply: Message.Companion<T>): T {
        val request = Request.Builder().url(backend.baseUrl + path)
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .apply { body?.let { post(it.encodeToByteArray().toRequestBody("application/protobuf".toMediaType())) } }
            .build()
        client.newCall(request).execute().use { response ->
            check(response.code == 200) { "$path: ${response.code} ${response.body?.string()}" }
            return reply.decodeFromByteArray(response.body!!.bytes())
        }
    }

    @Test
    fun `password login, app, room and room token - and a 401 once the access token expired`() {
        backend.registerCompany("acme", "Acme")
        val app = backend.registerApp("acme", packageName = "pro.lanvario.host", secret = "s3cret")

        val login = FormBody.Builder().add("username", "ext-1").add("client_id", app.sid).add("password", "s3cret")
            .add("audience", backend.baseUrl).add("grant_type", "password").add("scope", "lanvario:user").build()
        val auth = client.newCall(Request.Builder().url(backend.baseUrl + "/auth/token").post(login).build()).execute()
            .use { AuthTokenResponse.decodeFromByteArray(it.body!!.bytes()) }

        val got = call("/v1/apps/${app.sid}", auth.accessToken, null, GetAppResponse).app!!
        assertEquals(AppPlatform.ANDROID to "pro.lanvario.host", got.platform to got.platformAppId)

        val room = call("/v1/rooms", auth.accessToken, CreateRoomRequest(createdByUserSid = auth.lanvarioUserId), CreateRoomResponse).room!!
        val credentials = call("/v1/rooms/${room.sid}/participants/${auth.lanvarioUserId}/tokens", auth.accessToken,
            CreateRoomTokenRequest(), CreateRoomTokenResponse).credentials!!
        assertEquals(room.sid, credentials.roomSid)
        assertEquals(listOf(RoomParticipant.Status.ACTIVE), backend.inspect { rooms.getValue(room.sid).participants.map { it.status } })

        backend.expireAccessTokens()
        val expired = client.newCall(Request.Builder().url(backend.baseUrl + "/v1/apps/${app.sid}")
            .header("Authorization", "Bearer ${auth.accessToken}").build()).execute()
        assertEquals(401, expired.use { it.code })
    }
}
