/*
 * Adds the in-memory access token to each outgoing request as a bearer Authorization header,
 * replacing any existing one; with no token the request goes out unchanged.
 */
package pro.lanvario.sdk.internal.auth

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AccessTokenInterceptor(private val authPersister: AuthPersister) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val accessToken = authPersister.getAccessToken()

        return accessToken?.let {
            chain.proceed(newRequestWithToken(chain.request(), it))
        } ?: chain.proceed(chain.request())
    }

    private fun newRequestWithToken(request: Request, accessToken: String): Request {
        return request
            .newBuilder()
            .header("Authorization", "Bearer $accessToken")
            .build()
    }
}
