/*
 * Declares the Koin modules that wire the SDK's dependencies. Room-bound objects live in a named
 * ROOM scope, so each scope instance holds one copy of each and releases them together when it
 * closes. The remote scope resolves its room-bound inputs from the ROOM scope by id, so that scope
 * must already exist. The upload, tutorial and SDK modules delegate to definition functions.
 */
package pro.lanvario.sdk.internal.di

import android.os.Build
import android.os.Bundle
import android.os.HandlerThread
import androidx.annotation.RequiresApi
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.koin.dsl.onRelease
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.remotestreem.RemoteLanvarioController
import pro.lanvario.sdk.internal.tool.ToolViewModel
import pro.lanvario.sdk.internal.ui.CallControlViewModel
import pro.lanvario.sdk.internal.ui.Camera2ViewModel
import pro.lanvario.sdk.internal.wall.DefaultSyncClientProvider
import pro.lanvario.sdk.internal.wall.LanvarioWall
import pro.lanvario.sdk.internal.wall.SyncProvider
import pro.lanvario.sdk.internal.wall.TwilioWallSync
import pro.lanvario.sdk.internal.wall.WallSync

val roomModule = module {
    scope(named(Scope.ROOM.name)) {
        scoped {
            DefaultSyncClientProvider(
                    context = androidContext(),
                    roomSid = get(qualifier = StringValue.ROOM_SID),
                    twilioAccessToken = get(qualifier = StringValue.TWILIO_ACCESS_TOKEN)
            )
        } bind SyncProvider::class

        // Wall sync work runs on its own looper thread
        scoped {
            // The thread is started here, so its looper exists when the scheduler below is built;
            // on release, quitSafely lets queued messages finish before the thread stops.
            val thread = HandlerThread("WALL_SYNC")
            thread.start()
            thread
        } onRelease { it?.quitSafely() }

        scoped {
            // get<HandlerThread>() resolves the same scoped thread, so this scheduler runs work on
            // that thread's looper.
            AndroidSchedulers.from(get<HandlerThread>().looper)
        }

        scoped {
            TwilioWallSync(get(), get())
        } bind WallSync::class

        scoped {
            LanvarioWall(get())
        }

        // When the scope closes, onRelease calls dispose; the elvis returns Unit when the instance
        // is null.
        scoped {
            RoomController(
                    sessionController = get(),
                    wall = get(),
                    roomSid = get(qualifier = StringValue.ROOM_SID),
                    api = get(),
                    downloadsDao = get()
            )
        } onRelease { it?.dispose() ?: Unit }

        // Callers must pass two parameters in order, args then savedState, and either may be null.
        viewModel { (args: Bundle?, savedState: Bundle?) ->
            Camera2ViewModel.fromArgsAndSavedState(args, savedState)
        }

        viewModel { (args: Bundle?, savedState: Bundle?) ->
            CallControlViewModel.fromArgsAndSavedState(args, savedState)
        }

        viewModel { (args: Bundle?, savedState: Bundle?) ->
            ToolViewModel.fromArgsAndSavedState(args, savedState)
        }
    }
}

val uploadModule = module { uploadModuleDefinition() }

val remoteLanvarioModule = module {
    scope(named(Scope.REMOTE_LANVARIO.name)) {
        scoped {
            // Room-bound dependencies come from the active room scope
            val roomScope = getScope(Scope.ROOM.name)
            // The two untyped roomScope.get() calls are resolved by the parameter types. The last
            // get() resolves from this remote scope, not the room scope.
            RemoteLanvarioController(
                    roomScope.get(),
                    roomScope.get(),
                    roomScope.get(qualifier = StringValue.ROOM_SID),
                    get()
            )
        }
    }
}

/**
 * Code that loads tutorialModule must run on API 24 or higher.
 */
@RequiresApi(Build.VERSION_CODES.N)
val tutorialModule = module { tutorialModuleDefinition() }

val sdkModule = module { sdkModuleDefinition() }
