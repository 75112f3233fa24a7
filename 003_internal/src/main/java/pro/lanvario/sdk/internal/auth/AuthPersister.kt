/*
 * Defines token storage; persistAfterRefresh keeps the stored refresh token when a refresh
 * response carries an empty one, and stores empty if none exists.
 */
package pro.lanvario.sdk.internal.auth

import pro.lanvario.model.proto.AuthTokenResponse

interface AuthPersister {

    fun persist(auth: AuthTokenResponse)

    fun persistAfterRefresh(auth: AuthTokenResponse) {
        if (auth.refreshToken.isEmpty()) {
            persist(auth.copy(refreshToken = getRefreshToken().orEmpty()))
        } else {
            persist(auth)
        }
    }

    fun getAccessToken(): String?

    fun getRefreshToken(): String?

    fun clearTokens()
}
