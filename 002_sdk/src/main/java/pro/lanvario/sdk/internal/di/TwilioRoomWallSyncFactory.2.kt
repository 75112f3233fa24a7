/*
 * Builds the TwilioRoomWallSync for a room from two scope lookups: a RoomSyncClientProvider made
 * with the caller's first two parameters, and the Scheduler registered under the RoomWallSync
 * name.
 */
package pro.lanvario.sdk.internal.di

import io.reactivex.Scheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.wall.RoomSyncClientProvider
import pro.lanvario.sdk.internal.wall.TwilioRoomWallSync

internal object TwilioRoomWallSyncFactory : Function2<Scope, DefinitionParameters, TwilioRoomWallSync> {
    override fun invoke(p1: Scope, p2: DefinitionParameters) =
        with(p2) {
            // Parameters keep their order, room SID then access token.
            TwilioRoomWallSync(
                p1.get<RoomSyncClientProvider>(null, TwilioRoomWallSyncParams(component1(), component2())),
                p1.get<Scheduler>(named(SchedulerTypes.RoomWallSync))
            )
        }
}
