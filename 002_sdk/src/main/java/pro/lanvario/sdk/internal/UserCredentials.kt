/*
 * A sealed set of credential kinds; each data class holds the strings one sign-in route needs and
 * compares by value.
 */
package pro.lanvario.sdk.internal

sealed class UserCredentials {

    data class IdToken(val idToken: String) : UserCredentials()
    data class RefreshToken(val refreshToken: String) : UserCredentials()
    data class AppSecret(val appSecret: String, val externalUserId: String) : UserCredentials()
    data class Invitation(val invitationCode: String) : UserCredentials()
}
