/*
 * Keeps the access token only in memory and the refresh token in a preferences file, so after a
 * restart only a refresh can restore an access token until persist runs again.
 */
package pro.lanvario.sdk.internal.auth

import android.content.Context
import com.unlimity.jotaro.Preferences
import pro.lanvario.model.proto.AuthTokenResponse
import java.util.concurrent.atomic.AtomicReference

class AndroidAuthPersister(context: Context) : AuthPersister {

    private val sharedPreferences = PersisterPreferences(context)
    /**
     * Read by getAccessToken on request threads while persist may write it from the refresh path.
     */
    private var authResponse = AtomicReference<AuthTokenResponse?>(null)

    override fun persist(auth: AuthTokenResponse) {
        authResponse.set(auth)

        sharedPreferences.refreshToken = auth.refreshToken
    }

    override fun getAccessToken(): String? {
        return authResponse.get()?.accessToken
    }

    override fun getRefreshToken(): String? {
        // An empty stored value, whether the default or written by clearTokens, is returned as
        // null.
        return sharedPreferences.refreshToken.takeIf { it.isNotEmpty() }
    }

    override fun clearTokens() {
        sharedPreferences.refreshToken = ""
        authResponse.set(null)
    }

    class PersisterPreferences(context: Context) : Preferences(context, AUTH_PREFERENCE_FILENAME) {
        var refreshToken: String by Preference(this, KEY_REFRESH_TOKEN, "")

        companion object {
            private const val AUTH_PREFERENCE_FILENAME = "pro.lanvario.sdk.lanvarioAuth"
            private const val KEY_REFRESH_TOKEN = "refreshToken"
        }
    }
}
