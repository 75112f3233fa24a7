// Test stand-in for the Lanvario REST backend, until stubs/backend is a test dependency: an HTTPS
// MockWebServer on 127.0.0.1 that answers the endpoints of the start and account jobs from memory.
package pro.lanvario.sdk.testing

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import pbandk.Message
import pbandk.decodeFromByteArray
import pbandk.encodeToByteArray
import pbandk.wkt.Timestamp
import pro.lanvario.commons.model.proto.App
import pro.lanvario.commons.model.proto.AppPlatform
import pro.lanvario.commons.model.proto.Company
import pro.lanvario.commons.model.proto.CompanySetting
import pro.lanvario.commons.model.proto.Country
import pro.lanvario.commons.model.proto.CreateUserTokensResponse
import pro.lanvario.commons.model.proto.GetAppResponse
import pro.lanvario.commons.model.proto.GetCompanyResponse
import pro.lanvario.commons.model.proto.GetCountriesResponse
import pro.lanvario.commons.model.proto.GetCurrentInvitationResponse
import pro.lanvario.commons.model.proto.GetUserResponse
import pro.lanvario.commons.model.proto.GetUserTermsStatusResponse
import pro.lanvario.commons.model.proto.GrantTokenFromInvitationRequest
import pro.lanvario.commons.model.proto.GrantTokenFromInvitationResponse
import pro.lanvario.commons.model.proto.IdentifyUserRequest
import pro.lanvario.commons.model.proto.IdentifyUserResponse
import pro.lanvario.commons.model.proto.Invitation
import pro.lanvario.commons.model.proto.ListCompanyPublicSettingsResponse
import pro.lanvario.commons.model.proto.SaveUserTermsStatusRequest
import pro.lanvario.commons.model.proto.SaveUserTermsStatusResponse
import pro.lanvario.commons.model.proto.SendInvitationRequest
import pro.lanvario.commons.model.proto.SendInvitationResponse
import pro.lanvario.commons.model.proto.UpdateDeviceRequest
import pro.lanvario.commons.model.proto.UpdateDeviceResponse
import pro.lanvario.commons.model.proto.User
import pro.lanvario.model.proto.AuthTokenResponse

/**
 * The SDK reaches this server through its own setting: `Environment(domain)` gives
 * `https://api.<domain>`, and [domain] is `lanvario@127.0.0.1:PORT`, whose part before the `@` is
 * only the user info of that URL, so the host is 127.0.0.1 and no name has to be resolved. The
 * server's certificate names 127.0.0.1 and [start] makes the JVM's default trust store trust it.
 */
class FakeBackend(packageName: String) {
    val company = Company(sid = "co-1", code = "acme", name = "Acme")
    val app = App(sid = "ap-1", platform = AppPlatform.ANDROID, platformAppId = packageName)
    val appSecret = "s3cret"

    val users = ConcurrentHashMap<String, User>()
    val invitations = ConcurrentHashMap<String, Invitation>()
    val termsAccepted = ConcurrentHashMap<String, Boolean>()
    val countries = listOf(Country("1", "US", "United States"), Country("49", "DE", "Germany"))
    val companySettings = mapOf(
        "CUSTOMER_TS_AND_CS_URL" to "https://acme.test/terms",
        "CUSTOMER_PRIVACY_POLICY_URL" to "https://acme.test/privacy"
    )

    /** Access token → user sid, of the tokens that are still valid. */
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val currentInvitation = ConcurrentHashMap<String, String>()
    private var counter = 0

    /** Every request, as `METHOD path`. */
    val requests = CopyOnWriteArrayList<String>()
    val sentInvitations = CopyOnWriteArrayList<SendInvitationRequest>()

    private val root = HeldCertificate.Builder().certificateAuthority(0).commonName("fake backend CA").build()
    private val server = MockWebServer().apply {
        val certificate = HeldCertificate.Builder().signedBy(root).addSubjectAlternativeName("127.0.0.1").build()
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate, root.certificate).build().sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                requests += "${request.method} ${request.path}"
                answer(request)
            } catch (e: HttpError) {
                MockResponse().setResponseCode(e.code)
            }
        }
    }

    val domain: String get() = "lanvario@127.0.0.1:${server.port}"

    fun start(): FakeBackend = apply {
        server.start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 0)
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        keyStore.setCertificateEntry("fake-backend", root.certificate)
        val file = File.createTempFile("fake-backend-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { keyStore.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    }

    fun shutdown() = server.shutdown()

    fun addUser(externalSid: String, name: String = ""): User = synchronized(this) {
        users.values.firstOrNull { it.externalSid == externalSid }
            ?: User(sid = "us-${++counter}", name = name, companySid = company.sid, externalSid = externalSid)
                .also { users[it.sid] = it }
    }

    fun addInvitation(fromUserSid: String, toUserName: String, consumed: Boolean = false): Invitation = synchronized(this) {
        Invitation(
            invitationSid = "in-${++counter}", code = "code-$counter", companySid = company.sid,
            fromUserSid = fromUserSid, toUserName = toUserName, consumed = consumed,
            expiresAt = Timestamp(System.currentTimeMillis() / 1000 + 3600)
        ).also { invitations[it.code] = it }
    }

    /** Every access token issued so far answers 401 from now on. */
    fun expireAccessTokens() = accessTokens.clear()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.pathSegments
        val route = "${request.method} /" + path.joinToString("/")
        val second = path.getOrNull(2)
        when {
            route == "POST /auth/token" -> return proto(token(form(request)))
            route == "POST /v1/auth/invitation" -> return proto(invitationGrant(request.decode(GrantTokenFromInvitationRequest)))
            route == "POST /RecordLog" -> return MockResponse()
        }
        val callerSid = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { accessTokens[it] }
            ?: throw HttpError(401)
        return proto(
            when {
                route == "GET /v1/apps/${app.sid}" -> GetAppResponse(app)
                route.startsWith("PUT /v1/devices/") ->
                    UpdateDeviceResponse(request.decode(UpdateDeviceRequest).device!!.copy(sid = "dv-1"))
                route == "GET /v1/users/${path.last()}" -> GetUserResponse(user(path.last()))
                route == "PUT /v1/users/${path.last()}" -> IdentifyUserResponse(identify(path.last(), request.decode(IdentifyUserRequest)))
                route == "POST /v1/users/$second/tokens" -> CreateUserTokensResponse("sync-$second")
                route == "GET /v1/users/$second/terms-status" -> GetUserTermsStatusResponse(termsAccepted[second!!] ?: false)
                route == "PATCH /v1/users/$second/terms-status" -> {
                    termsAccepted[second!!] = request.decode(SaveUserTermsStatusRequest).acceptedLatest
                    SaveUserTermsStatusResponse()
                }
                route == "GET /v1/invitations/current" ->
                    GetCurrentInvitationResponse(currentInvitation[callerSid]?.let { invitations[it] } ?: throw HttpError(404))
                route == "POST /v1/invitations/send" -> sendInvitation(request.decode(SendInvitationRequest))
                route == "GET /v1/countries" -> GetCountriesResponse(countries)
                route == "GET /v1/companies/$second/public-settings" && second in listOf(company.sid, company.code) ->
                    ListCompanyPublicSettingsResponse(companySettings.map { (key, value) -> CompanySetting(key, value) })
                route == "GET /v1/companies/${path.last()}" ->
                    GetCompanyResponse(company.takeIf { path.last() == it.sid || path.last() == it.code } ?: throw HttpError(404))
                else -> throw HttpError(404)
            }
        )
    }

    private fun token(form: Map<String, String>): AuthTokenResponse {
        if (form["client_id"] != app.sid) throw HttpError(401)
        val user = when (form["grant_type"]) {
            "password" -> if (form["password"] == appSecret) addUser(form.getValue("username")) else throw HttpError(400)
            "urn:ietf:params:oauth:grant-type:jwt-bearer" ->
                addUser(form.getValue("assertion").removePrefix("id-token-of:").takeIf { it != form["assertion"] } ?: throw HttpError(400))
            "refresh_token" -> users[refreshTokens[form["refresh_token"]] ?: throw HttpError(400)]!!
            else -> throw HttpError(400)
        }
        return issueTokens(user.sid)
    }

    private fun invitationGrant(request: GrantTokenFromInvitationRequest): GrantTokenFromInvitationResponse {
        val invitation = invitations[request.invitationCode] ?: throw HttpError(404)
        val invitee = addUser("invitee-of-${invitation.code}", invitation.toUserName)
        currentInvitation[invitee.sid] = invitation.code
        val tokens = issueTokens(invitee.sid)
        return GrantTokenFromInvitationResponse(
            accessToken = tokens.accessToken, refreshToken = tokens.refreshToken,
            lanvarioUserId = tokens.lanvarioUserId, lanvarioCompanyId = tokens.lanvarioCompanyId
        )
    }

    private fun issueTokens(userSid: String): AuthTokenResponse = synchronized(this) {
        val n = ++counter
        accessTokens["at-$n"] = userSid
        refreshTokens["rt-$n"] = userSid
        AuthTokenResponse(
            accessToken = "at-$n", refreshToken = "rt-$n", tokenType = "Bearer", expiresIn = 3600,
            lanvarioUserId = userSid, lanvarioCompanyId = company.sid
        )
    }

    private fun user(sid: String) = users[sid] ?: throw HttpError(404)

    private fun identify(sid: String, request: IdentifyUserRequest): User =
        user(sid).copy(
            name = request.name, email = request.email, avatar = request.avatarUrl,
            phone = request.phone, expert = request.isExpert
        ).also { users[sid] = it }

    private fun sendInvitation(request: SendInvitationRequest): SendInvitationResponse {
        sentInvitations += request
        val invitation = addInvitation(request.fromUserSid, request.toUserName)
        return SendInvitationResponse(invitation, "https://acme.test/i/${invitation.code}")
    }

    private fun form(request: RecordedRequest): Map<String, String> =
        request.body.readUtf8().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun <T : Message> RecordedRequest.decode(companion: Message.Companion<T>): T =
        companion.decodeFromByteArray(body.readByteArray())

    private fun proto(message: Message) = MockResponse()
        .setHeader("Content-Type", "application/protobuf")
        .setBody(Buffer().write(message.encodeToByteArray()))

    private class HttpError(val code: Int) : RuntimeException()

    companion object {
        /** An ID token that this backend's jwt-bearer grant takes for [externalUserId]. */
        fun idTokenOf(externalUserId: String) = "id-token-of:$externalUserId"
    }
}
