/*
 * Koin factory that builds a RoomSyncClientProvider from the Android context and two qualified
 * String values in the scope, the room SID and the Twilio access token.
 */
package pro.lanvario.sdk.internal.di

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.wall.RoomSyncClientProvider

internal object RoomSyncClientProviderFactory : (Scope, DefinitionParameters) -> RoomSyncClientProvider {
    override fun invoke(scope: Scope, params: DefinitionParameters): RoomSyncClientProvider {
        // Fails if the Koin application was started without an Android context.
        val context = (scope::androidContext)()
        val roomSid = scope.get<String>(StringValue.ROOM_SID)
        // Both values are Strings, so each needs its qualifier; an unqualified lookup could not
        // tell them apart.
        val twilioAccessToken = scope.get<String>(StringValue.TWILIO_ACCESS_TOKEN)
        return RoomSyncClientProvider(context, roomSid, twilioAccessToken)
    }
}
