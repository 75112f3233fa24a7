/*
 * Handles 401 responses to requests that carried a bearer token by getting a new access token with
 * the stored refresh token and retrying the request with it. The refresh runs through one shared
 * observable, and the new tokens are persisted before the retried request is built.
 */
package pro.lanvario.sdk.internal.auth

import io.reactivex.Observable
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import pro.lanvario.model.proto.AuthTokenResponse
import pro.lanvario.sdk.internal.api.AuthApi
import pro.lanvario.sdk.internal.api.authWithRefreshToken
import pro.lanvario.sdk.internal.logging.LanvarioLog

class AccessTokenAuthenticator(
    private val authPersister: AuthPersister,
    private val api: AuthApi,
    private val appId: String
) : Authenticator {

    /**
     * Shared so that concurrently waiting threads receive the result of the same refresh.
     */
    private val authWithRefreshToken: Observable<AuthTokenResponse> = Observable.fromCallable {
        // A missing refresh token fails the chain, so authenticate logs the error and returns
        // null, which leaves the 401 response to the caller.
        authPersister.getRefreshToken() ?: throw Exception("No refresh token")
    }.flatMapSingle {
        api.authWithRefreshToken(it, appId)
    }.doOnNext {
        authPersister.persistAfterRefresh(it)
    }.share()

    override fun authenticate(route: Route?, response: Response): Request? {
        if (response.code != 401 || !isRequestWithAccessToken(response)) {
            // authenticate only on 401 and if an access token was sent before
            return null
        }

        return runCatching {
            // Blocks the calling thread until the refresh emits; a 401 that arrives while a
            // refresh is still in flight joins that same refresh instead of starting another.
            authWithRefreshToken.blockingFirst().accessToken
        }.map {
            newRequestWithAccessToken(response.request, it)
        }.onFailure {
            LanvarioLog.logError(TAG, "Could not get access token.", it)
        }.getOrNull()
    }

    private fun isRequestWithAccessToken(response: Response): Boolean {
        // Matches "Bearer" ignoring case; without such a header the request is not retried.
        return response.request.header("Authorization")?.startsWith("Bearer", true) == true
    }

    private fun newRequestWithAccessToken(request: Request, accessToken: String): Request {
        return request
            .newBuilder()
            .header("Authorization", "Bearer $accessToken")
            .build()
    }

    companion object {
        private val TAG = AccessTokenAuthenticator::class.java.simpleName
    }
}
