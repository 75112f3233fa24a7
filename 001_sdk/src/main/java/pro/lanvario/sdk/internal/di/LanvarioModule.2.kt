/*
 * Koin module that builds a new UploadWallClient on each lookup and gives each client its own
 * scope. That scope holds one SyncProvider, looper scheduler, WallSync and LanvarioWall. The room
 * sid and Twilio token supplied when the wall is resolved are passed down through WallSync to
 * SyncProvider.
 */
package pro.lanvario.sdk.internal.di

import android.os.HandlerThread
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.core.parameter.parametersOf
import org.koin.dsl.binds
import org.koin.dsl.module
import pro.lanvario.sdk.internal.upload.UploadWallClient
import pro.lanvario.sdk.internal.wall.ReadableLanvarioWall
import pro.lanvario.sdk.internal.wall.LanvarioWall
import pro.lanvario.sdk.internal.wall.SyncProvider
import pro.lanvario.sdk.internal.wall.TwilioWallSync
import pro.lanvario.sdk.internal.wall.WallSync
import pro.lanvario.sdk.internal.wall.WritableLanvarioWall

internal val uploadModule = module {
    factory<UploadWallClient> { uploadWallClientDefinition(it) }

    scope<UploadWallClient> {
        scoped<SyncProvider> { syncProviderDefinition(this, it) }

        // Wall sync work runs on its own looper thread
        scoped<Scheduler> {
            // The thread must be started before its looper exists, and each scope starts its own
            // thread.
            HandlerThread("WALL_SYNC").apply { start() }.let { thread ->
                AndroidSchedulers.from(thread.looper)
            }
        }

        scoped<WallSync> {
            // Callers must pass exactly two Strings, room sid then token, in that order.
            val (roomSid: String, twilioAccessToken: String) = it
            TwilioWallSync(
                get<SyncProvider> { parametersOf(roomSid, twilioAccessToken) },
                get<Scheduler>()
            )
        }

        // Lookups of the readable or writable interface within this scope get this same LanvarioWall
        // instance.
        scoped<LanvarioWall> {
            val (roomSid: String, twilioAccessToken: String) = it
            // Scoped instances are cached, so only the parameters from the first resolution in a
            // scope take effect.
            LanvarioWall(get<WallSync> { parametersOf(roomSid, twilioAccessToken) })
        } binds arrayOf(ReadableLanvarioWall::class, WritableLanvarioWall::class)
    }
}
