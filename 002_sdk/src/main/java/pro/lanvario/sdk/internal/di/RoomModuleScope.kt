/*
 * Registers the per-room Koin definitions. Each is built once per scope and then shared, and the
 * three controllers are disposed through onClose when the scope closes.
 */
package pro.lanvario.sdk.internal.di

import io.reactivex.schedulers.Schedulers
import org.koin.core.qualifier.named
import org.koin.dsl.ScopeDSL
import org.koin.dsl.binds
import org.koin.dsl.onClose
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.wall.ReadableRoomWall
import pro.lanvario.sdk.internal.wall.WallSync
import pro.lanvario.sdk.internal.wall.WritableRoomWall

internal object RoomModuleScope : (ScopeDSL) -> Unit {
    override fun invoke(scopeDsl: ScopeDSL) {
        with(scopeDsl) {
            scoped { RoomSyncClientProviderFactory(this, it) }
            // The name qualifier means only a lookup by that qualifier gets this scheduler.
            scoped(named(SchedulerTypes.RoomWallSync)) { Schedulers.newThread() }
            scoped<WallSync<WallItem>> { TwilioRoomWallSyncFactory(this, it) }
            // A single wall instance serves both the readable and the writable interfaces.
            scoped { RoomWallFactory(this, it) } binds arrayOf(ReadableRoomWall::class, WritableRoomWall::class)
            scoped { RoomControllerFactory(this, it) } onClose RoomControllerCloser
            scoped { ProControllerFactory(this, it) } onClose ProControllerCloser
            scoped { ArControllerFactory(this, it) } onClose { it?.dispose() }
        }
    }
}
