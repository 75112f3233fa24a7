// Stand-in for the Lanvario REST backend: its in-memory state (apps, companies, users, devices, tokens, invitations, rooms, files).
package pro.lanvario.stubs.backend

import java.security.SecureRandom
import java.util.Base64
import pro.lanvario.commons.model.proto.App
import pro.lanvario.commons.model.proto.Company
import pro.lanvario.commons.model.proto.Country
import pro.lanvario.commons.model.proto.Device
import pro.lanvario.commons.model.proto.Invitation
import pro.lanvario.commons.model.proto.Room
import pro.lanvario.commons.model.proto.RoomInvitation
import pro.lanvario.commons.model.proto.User

/** An app registered by code, with the secret that the password grant checks. */
class AppRecord(val app: App, val secret: String, val companySid: String)

/** An issued access token; [expiresAtMillis] in the past (or [expired]) makes every call with it answer 401. */
class AccessToken(val userSid: String, val appSid: String, var expiresAtMillis: Long, var expired: Boolean = false)

/** A refresh token, good until the backend stops (no expiry). */
class RefreshToken(val userSid: String, val appSid: String)

/** A file that was PUT on a signed upload URL. */
class StoredFile(val bytes: ByteArray, val contentType: String?)

/**
 * All that the backend holds. Every read and write goes through the dispatcher under one lock
 * (the [LanvarioBackend] methods take the same lock).
 */
class BackendState {
    private val random = SecureRandom()
    private val counters = HashMap<String, Int>()

    val companies = LinkedHashMap<String, Company>()
    val companySettings = HashMap<String, LinkedHashMap<String, String>>()
    val apps = LinkedHashMap<String, AppRecord>()
    val users = LinkedHashMap<String, User>()
    val devices = LinkedHashMap<String, Device>()
    val accessTokens = HashMap<String, AccessToken>()
    val refreshTokens = HashMap<String, RefreshToken>()

    /** Invitations by code; the invitation code each invitee user logged in with; the invitee user of each code. */
    val invitations = LinkedHashMap<String, Invitation>()
    val currentInvitationCode = HashMap<String, String>()
    val inviteeOf = HashMap<String, String>()

    /** The sync (Twilio) access tokens of `POST /v1/users/{sid}/tokens` → user sid. */
    val userTokens = HashMap<String, String>()
    val rooms = LinkedHashMap<String, Room>()
    val roomTokens = HashMap<String, Pair<String, String>>()
    val roomInvitations = LinkedHashMap<String, RoomInvitation>()

    /** Terms acceptance per user sid (absent = not accepted). */
    val termsAccepted = HashMap<String, Boolean>()
    val countries = mutableListOf(
        Country("+1", "US", "United States"),
        Country("+1", "CA", "Canada"),
        Country("+44", "GB", "United Kingdom"),
        Country("+49", "DE", "Germany"),
        Country("+33", "FR", "France")
    )

    /** Uploaded files by storage path (`/storage/...`). */
    val files = HashMap<String, StoredFile>()

    /** Sids like `us_1`, `ro_2`: a prefix and a per-prefix counter. */
    fun sid(prefix: String): String {
        val n = (counters[prefix] ?: 0) + 1
        counters[prefix] = n
        return "${prefix}_$n"
    }

    /** An unguessable token: url-safe base64 of 24 random bytes behind a prefix. */
    fun token(prefix: String): String {
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /** A 9-digit invitation code that is not in use. */
    fun invitationCode(): String {
        while (true) {
            val code = (100_000_000 + random.nextInt(900_000_000)).toString()
            if (code !in invitations) return code
        }
    }

    fun company(codeOrSid: String): Company? =
        companies[codeOrSid] ?: companies.values.firstOrNull { it.code == codeOrSid }

    fun userByExternalId(companySid: String, externalUserId: String): User? =
        users.values.firstOrNull { it.companySid == companySid && it.externalSid == externalUserId }
}
