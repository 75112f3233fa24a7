package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.parameter.parametersOf

/**
 * User wall parameters
 *
 * @property userSid user SID
 * @property twilioAccessToken Twilio access token
 */
internal class UserWallParams(
    private val userSid: String,
    private val twilioAccessToken: String
) : () -> DefinitionParameters {
    /**
     * Positional: userSid becomes the first parameter and the token the second, and consumers read
     * them in that order.
     */
    override fun invoke() =
        parametersOf(userSid, twilioAccessToken)
}
