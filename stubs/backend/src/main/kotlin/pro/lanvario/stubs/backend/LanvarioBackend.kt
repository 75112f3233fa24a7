// Stand-in for the Lanvario REST backend: the HTTPS server on loopback and what a test or host needs to reach it.
package pro.lanvario.stubs.backend

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Protocol
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import pbandk.Message
import pbandk.wkt.Timestamp
import pro.lanvario.commons.model.proto.App
import pro.lanvario.commons.model.proto.AppPlatform
import pro.lanvario.commons.model.proto.Company
import pro.lanvario.commons.model.proto.Invitation
import pro.lanvario.commons.model.proto.User

/**
 * The Lanvario REST backend as a small working replacement: an HTTPS server on 127.0.0.1 with its
 * state in memory ([BackendState]), serving the endpoints of [BackendDispatcher].
 *
 * The SDK reaches it only through its own setting, `Environment(domain)` → `https://api.<domain>`:
 * ```
 * val backend = LanvarioBackend().start()                       // baseDomain "lanvario.test", a free port
 * backend.registerCompany("acme", "Acme")
 * val app = backend.registerApp("acme", packageName = context.packageName, secret = "s3cret")
 * backend.installTrust()                                        // the JVM trusts the stand-in's certificate
 * Lanvario.initialize(Configuration(application, app.sid, "s3cret", Environment(backend.domain)))
 * ```
 * - Host name: [domain] is `lanvario.test:PORT`, so the SDK calls `https://api.lanvario.test:PORT`.
 *   The JVM must resolve `api.lanvario.test` to 127.0.0.1: start it with
 *   `-Djdk.net.hosts.file=<file>` where the file holds the line `127.0.0.1 api.lanvario.test localhost`
 *   (set in surefire's argLine; the JDK reads the property once, at its first name lookup, and then
 *   resolves ONLY the names in that file). The SDK is not changed to name an address.
 * - Trust: the server's certificate (for `api.<baseDomain>`) is made at start with okhttp-tls and
 *   signed by [rootCertificate]. [installTrust] makes the JVM defaults trust it (besides the platform's
 *   own roots): it writes a PKCS12 trust store and points `javax.net.ssl.trustStore` at it — which is
 *   what a default `OkHttpClient()` (the SDK's) reads on the JVM, also under Robolectric where OkHttp
 *   runs on Conscrypt — and sets [SSLContext.setDefault] and
 *   the [HttpsURLConnection] default socket factory. A client that is built by the test can instead
 *   take [sslSocketFactory] and [trustManager] (or [clientCertificates]) directly.
 * - Logins: the password grant takes any external user id with the app's secret (the user is made in
 *   the app's company on first login); the jwt-bearer grant takes an id token of [IdTokens]' form
 *   ([issueIdToken], or one signed by the host with the `idTokenSecret` given here); the invitation grant
 *   takes a code from [createInvitation] or `POST /v1/invitations/send`.
 * - Refresh path: [expireAccessTokens] makes the issued access tokens answer 401, so the SDK's
 *   authenticator refreshes them through `/auth/token` (grant_type=refresh_token).
 */
class LanvarioBackend(
    val baseDomain: String = "lanvario.test",
    idTokenSecret: String = java.util.UUID.randomUUID().toString()
) : Closeable {
    /** The host name the SDK calls, and that the certificate is made for. */
    val host = "api.$baseDomain"

    internal val lock = Any()
    internal val state = BackendState()
    internal val idTokens = IdTokens(idTokenSecret)
    internal val urlSecret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    internal val listeners = java.util.concurrent.CopyOnWriteArrayList<(Message) -> Unit>()

    /** Lifetime of the access tokens issued from now on. */
    @Volatile var accessTokenLifetimeSeconds: Long = 3600

    /** Lifetime of the invitations made from now on. */
    @Volatile var invitationLifetimeSeconds: Long = 24 * 3600

    val rootCertificate: HeldCertificate = HeldCertificate.Builder()
        .certificateAuthority(0)
        .commonName("Lanvario backend stand-in CA")
        .build()
    private val serverCertificate = HeldCertificate.Builder()
        .signedBy(rootCertificate)
        .commonName(host)
        .addSubjectAlternativeName(host)
        .build()

    /** Client side trust material: trusts [rootCertificate] only. */
    val clientCertificates: HandshakeCertificates = HandshakeCertificates.Builder()
        .addTrustedCertificate(rootCertificate.certificate)
        .build()
    val sslSocketFactory: SSLSocketFactory get() = clientCertificates.sslSocketFactory()
    val trustManager: X509TrustManager get() = clientCertificates.trustManager

    private val server = MockWebServer().apply {
        protocols = listOf(Protocol.HTTP_1_1)
        useHttps(
            HandshakeCertificates.Builder().heldCertificate(serverCertificate, rootCertificate.certificate).build().sslSocketFactory(),
            false
        )
        dispatcher = BackendDispatcher(this@LanvarioBackend)
    }

    /** Listens on 127.0.0.1:[port] (0 = a free port). */
    fun start(port: Int = 0): LanvarioBackend = apply {
        server.start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port)
    }

    val port: Int get() = server.port

    /** What `Environment(domain)` takes: `<baseDomain>:<port>`. */
    val domain: String get() = "$baseDomain:$port"

    /** What the SDK makes of [domain]: `https://api.<baseDomain>:<port>`. */
    val baseUrl: String get() = "https://$host:$port"

    /**
     * Makes the JVM's defaults trust the stand-in's certificate as well as the platform roots: a
     * PKCS12 trust store in [trustStore] named by `javax.net.ssl.trustStore`, [SSLContext.setDefault]
     * and [HttpsURLConnection.setDefaultSSLSocketFactory]. Call it before the SDK builds its clients.
     */
    fun installTrust(trustStore: File = File.createTempFile("lanvario-backend-trust", ".p12").apply { deleteOnExit() }) {
        val trust = HandshakeCertificates.Builder()
            .addTrustedCertificate(rootCertificate.certificate)
            .addPlatformTrustedCertificates()
            .build()
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        trust.trustManager.acceptedIssuers.forEachIndexed { i, certificate -> keyStore.setCertificateEntry("ca$i", certificate) }
        trustStore.outputStream().use { keyStore.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
        SSLContext.setDefault(trust.sslContext())
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory())
    }

    // ---- registration by code

    fun registerCompany(code: String, name: String): Company = synchronized(lock) {
        Company(sid = state.sid("co"), code = code, name = name).also { state.companies[it.sid] = it }
    }

    /** An ANDROID app of the company with code or sid [company]; its platformAppId is the host's package. */
    fun registerApp(company: String, packageName: String, secret: String, sid: String = ""): App = synchronized(lock) {
        val companySid = requireNotNull(state.company(company)) { "No company $company" }.sid
        val app = App(sid = sid.ifEmpty { state.sid("ap") }, platform = AppPlatform.ANDROID, platformAppId = packageName)
        state.apps[app.sid] = AppRecord(app, secret, companySid)
        app
    }

    fun registerUser(company: String, externalUserId: String, name: String = "", email: String = ""): User = synchronized(lock) {
        val companySid = requireNotNull(state.company(company)) { "No company $company" }.sid
        state.userByExternalId(companySid, externalUserId) ?: newUser(companySid, externalUserId, name, email)
    }

    /** A public setting of a company, e.g. `CUSTOMER_TS_AND_CS_URL`. */
    fun setCompanySetting(company: String, key: String, value: String) = synchronized(lock) {
        state.companySettings.getOrPut(requireNotNull(state.company(company)) { "No company $company" }.sid) { LinkedHashMap() }[key] = value
    }

    /** An invitation from [fromUserSid] (in that user's company); its code logs the invitee in. */
    fun createInvitation(fromUserSid: String, toUserName: String, referenceId: String = "", roomSid: String = ""): Invitation =
        synchronized(lock) {
            val from = requireNotNull(state.users[fromUserSid]) { "No user $fromUserSid" }
            newInvitation(from.companySid, fromUserSid, toUserName, referenceId, roomSid)
        }

    /** An id token that the jwt-bearer grant of app [appSid] accepts for [externalUserId]. */
    fun issueIdToken(appSid: String, externalUserId: String, name: String = "", email: String = "", lifetimeSeconds: Long = 3600): String =
        idTokens.issue(appSid, externalUserId, name, email, lifetimeSeconds)

    /** Expires the access tokens issued so far (of one user, or all); returns how many. */
    fun expireAccessTokens(userSid: String? = null): Int = synchronized(lock) {
        state.accessTokens.values.filter { !it.expired && (userSid == null || it.userSid == userSid) }
            .onEach { it.expired = true }.size
    }

    /** Reads (or changes) the state under the backend's lock, e.g. `inspect { files.keys }`. */
    fun <T> inspect(block: BackendState.() -> T): T = synchronized(lock) { state.block() }

    /** Hears each Room and RoomInvitation after a request changed it (e.g. to mirror it onto a wall). */
    fun onChange(listener: (Message) -> Unit) {
        listeners += listener
    }

    override fun close() = server.shutdown()

    internal fun newUser(companySid: String, externalUserId: String, name: String, email: String): User =
        User(sid = state.sid("us"), name = name, email = email, companySid = companySid, externalSid = externalUserId)
            .also { state.users[it.sid] = it }

    internal fun newInvitation(companySid: String, fromUserSid: String, toUserName: String, referenceId: String, roomSid: String): Invitation {
        val invitation = Invitation(
            invitationSid = state.sid("in"),
            code = state.invitationCode(),
            companySid = companySid,
            fromUserSid = fromUserSid,
            toUserName = toUserName,
            referenceId = referenceId,
            roomSid = roomSid,
            expiresAt = Timestamp(System.currentTimeMillis() / 1000 + invitationLifetimeSeconds)
        )
        state.invitations[invitation.code] = invitation
        return invitation
    }

    private companion object {
        const val TRUST_STORE_PASSWORD = "lanvario"
    }
}
