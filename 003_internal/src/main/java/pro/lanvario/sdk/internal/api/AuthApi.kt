/*
 * Wraps two token endpoints behind Retrofit: a form-encoded token call that takes arbitrary
 * fields, and an invitation exchange that sends a protobuf message as the body. The extension
 * functions build the field map for each grant type (refresh token, JWT-bearer id token, password
 * with external user id), so callers choose a function instead of assembling keys by hand.
 */
package pro.lanvario.sdk.internal.api

import io.reactivex.Single
import pro.lanvario.commons.model.proto.GrantTokenFromInvitationRequest
import pro.lanvario.commons.model.proto.GrantTokenFromInvitationResponse
import pro.lanvario.model.proto.AuthTokenResponse
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AuthApi {
    @POST("/auth/token")
    @FormUrlEncoded
    fun authenticate(@FieldMap fields: Map<String, String>): Single<AuthTokenResponse>

    @POST("/v1/auth/invitation")
    fun authenticateWithInvitation(
        @Body request: GrantTokenFromInvitationRequest
    ): Single<GrantTokenFromInvitationResponse>
}

fun AuthApi.authWithRefreshToken(refreshToken: String, appSid: String): Single<AuthTokenResponse> {
    return authenticate(
        mapOf(
            "refresh_token" to refreshToken,
            "client_id" to appSid,
            "grant_type" to "refresh_token"
        )
    )
}

/**
 * Audience names the target service, and scope is always lanvario:user for this grant.
 */
fun AuthApi.authWithIdToken(idToken: String, appSid: String, service: String): Single<AuthTokenResponse> {
    return authenticate(
        mapOf(
            "assertion" to idToken,
            "client_id" to appSid,
            "audience" to service,
            "grant_type" to "urn:ietf:params:oauth:grant-type:jwt-bearer",
            "scope" to "lanvario:user"
        )
    )
}

/**
 * The external user id travels as username and the app secret as password in the form body.
 */
fun AuthApi.authWithExternalUserId(
    externalUserId: String,
    appSid: String,
    appSecret: String,
    service: String
): Single<AuthTokenResponse> {
    return authenticate(
        mapOf(
            "username" to externalUserId,
            "client_id" to appSid,
            "password" to appSecret,
            "audience" to service,
            "grant_type" to "password",
            "scope" to "lanvario:user"
        )
    )
}

fun AuthApi.authWithInvitation(
    invitationCode: String,
    appSid: String,
    service: String
): Single<GrantTokenFromInvitationResponse> {
    return authenticateWithInvitation(
        GrantTokenFromInvitationRequest(
            invitationCode,
            appSid,
            service
        )
    )
}
