// Stand-in for the Lanvario REST backend: the id tokens that its jwt-bearer grant accepts.
package pro.lanvario.stubs.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * One form of id token, kept simple: a JWT `{"alg":"HS256","typ":"JWT"}` whose claims carry
 * `aud` = the app sid (the grant's client_id), `sub` = the user's external user id, `exp` (epoch
 * seconds) and optionally `name` and `email`, signed with HMAC-SHA256 under [secret].
 * [LanvarioBackend.issueIdToken] makes such tokens; a host that knows the secret (given to
 * [LanvarioBackend]'s constructor) may make them itself.
 */
class IdTokens(private val secret: String) {

    /** The checked claims of a token. */
    class Claims(val appSid: String, val externalUserId: String, val name: String, val email: String)

    fun issue(appSid: String, externalUserId: String, name: String, email: String, lifetimeSeconds: Long): String {
        val claims = JsonObject().apply {
            addProperty("aud", appSid)
            addProperty("sub", externalUserId)
            addProperty("exp", System.currentTimeMillis() / 1000 + lifetimeSeconds)
            if (name.isNotEmpty()) addProperty("name", name)
            if (email.isNotEmpty()) addProperty("email", email)
        }
        val signed = encode("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + encode(claims.toString().toByteArray())
        return signed + "." + encode(sign(signed))
    }

    /** The claims of a well-formed, correctly signed, unexpired token for [appSid]; else null. */
    fun verify(token: String, appSid: String): Claims? = runCatching {
        val parts = token.split(".")
        if (parts.size != 3) return null
        val header = JsonParser.parseString(String(decode(parts[0]))).asJsonObject
        if (header["alg"]?.asString != "HS256") return null
        if (!MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), decode(parts[2]))) return null
        val claims = JsonParser.parseString(String(decode(parts[1]))).asJsonObject
        val exp = claims["exp"]?.asLong ?: return null
        if (claims["aud"]?.asString != appSid || exp * 1000 < System.currentTimeMillis()) return null
        val subject = claims["sub"]?.asString?.takeIf { it.isNotEmpty() } ?: return null
        Claims(appSid, subject, claims["name"]?.asString ?: "", claims["email"]?.asString ?: "")
    }.getOrNull()

    private fun sign(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
            .doFinal(data.toByteArray())

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun decode(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
}
