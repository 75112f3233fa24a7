package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.parameter.parametersOf

/**
 * [RoomWall] parameters
 *
 * @property roomSid room SID
 * @property twilioAccessToken Twilio access token
 */
internal class RoomWallParams(
    private val roomSid: String,
    private val twilioAccessToken: String
) : () -> DefinitionParameters {
    /**
     * Positional: roomSid becomes the first parameter and the token the second, and consumers read
     * them in that order.
     */
    override fun invoke() =
        parametersOf(roomSid, twilioAccessToken)
}
