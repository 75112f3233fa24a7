/*
 * Registers the room wall graph in the Koin scope keyed to UploadWallClient: RoomWall needs a
 * WallSync, which needs a RoomSyncClientProvider and a named Scheduler. Each scoped definition is
 * built once per scope by a factory object that gets the scope and the caller's parameters.
 */
package pro.lanvario.sdk.internal.di

import io.reactivex.Scheduler
import org.koin.core.module.Module
import org.koin.dsl.binds
import org.koin.core.qualifier.named
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.upload.UploadWallClient
import pro.lanvario.sdk.internal.wall.ReadableRoomWall
import pro.lanvario.sdk.internal.wall.RoomSyncClientProvider
import pro.lanvario.sdk.internal.wall.RoomWall
import pro.lanvario.sdk.internal.wall.WallSync
import pro.lanvario.sdk.internal.wall.WritableRoomWall

internal object LanvarioUploadModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        module.run {
            // The UploadWallClient factory itself stands in uploadModule, which applies this block.

            scope<UploadWallClient> {
                scoped<RoomSyncClientProvider> { RoomSyncClientProviderFactory(this, it) }
                // The qualifier must match the name TwilioRoomWallSyncFactory asks for.
                scoped<Scheduler>(named(SchedulerTypes.RoomWallSync)) { RoomWallSyncSchedulerFactory(this, it) }
                scoped<WallSync<WallItem>> { TwilioRoomWallSyncFactory(this, it) }
                // Binding both interfaces lets readers and writers resolve this same scoped
                // RoomWall.
                scoped<RoomWall> { RoomWallFactory(this, it) } binds arrayOf(ReadableRoomWall::class, WritableRoomWall::class)
            }
        }
    }
}
