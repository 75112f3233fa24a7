/*
 * Koin factory that builds a TwilioRoomWallSync from the scope's RoomSyncClientProvider and the
 * Scheduler registered under the RoomWallSync qualifier.
 */
package pro.lanvario.sdk.internal.di

import io.reactivex.Scheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.wall.RoomSyncClientProvider
import pro.lanvario.sdk.internal.wall.TwilioRoomWallSync

internal object TwilioRoomWallSyncFactory : (Scope, DefinitionParameters) -> TwilioRoomWallSync {
    override fun invoke(scope: Scope, params: DefinitionParameters): TwilioRoomWallSync {
        val provider = scope.get<RoomSyncClientProvider>()
        // The named qualifier picks the wall-sync Scheduler out of any other Scheduler
        // definitions; without it the lookup would not select this one.
        val scheduler = scope.get<Scheduler>(named(SchedulerTypes.RoomWallSync))
        return TwilioRoomWallSync(provider, scheduler)
    }
}
