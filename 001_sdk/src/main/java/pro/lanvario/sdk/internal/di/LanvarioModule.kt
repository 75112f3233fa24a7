package pro.lanvario.sdk.internal.di

import android.app.Application
import android.os.Bundle
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.ScopeDSL
import org.koin.dsl.binds
import org.koin.dsl.onClose
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.ar.ArController
import pro.lanvario.sdk.internal.ar.ui.ArViewModel
import pro.lanvario.sdk.internal.tool.ToolViewModel
import pro.lanvario.sdk.internal.ui.CallControlViewModel
import pro.lanvario.sdk.internal.ui.Camera2ViewModel
import pro.lanvario.sdk.internal.wall.ReadableLanvarioWall
import pro.lanvario.sdk.internal.wall.LanvarioWall
import pro.lanvario.sdk.internal.wall.SyncProvider
import pro.lanvario.sdk.internal.wall.WallSync
import pro.lanvario.sdk.internal.wall.WritableLanvarioWall

/**
 * Definitions for one room scope: each scoped object is created once per scope. Destructured
 * parameters must be passed in the listed order and types, or resolution fails. LanvarioWall is also
 * bound to ReadableLanvarioWall and WritableLanvarioWall, so all three resolve to the same instance.
 * The view models cast the Application to LanvarioApplication, which throws if it is another type.
 */
internal val roomModuleScope: ScopeDSL.() -> Unit = {
    scoped<SyncProvider> { (serverSocketProvider: ServerSocketProvider, wallModel: WallModel) ->
        SyncProvider.create(serverSocketProvider, wallModel)
    }

    scoped<Scheduler> { _ ->
        Schedulers.computation()
    }

    scoped<WallSync> { (syncProvider: SyncProvider, wall: ReadOnlyWall, scheduler: Scheduler) ->
        WallSync(syncProvider, wall, scheduler)
    }

    scoped<LanvarioWall> { (serverSocketProvider: ServerSocketProvider, response: space.traversal.whiteboard.LanvarioWall, file: File) ->
        LanvarioWall(serverSocketProvider, response, file)
    }.binds(arrayOf(ReadableLanvarioWall::class, WritableLanvarioWall::class))

    scoped {
        // Receives its own scope so it can resolve the other room objects; closing the scope also
        // closes it.
        RoomController(getScope())
    }.onClose { it?.close() }

    scoped<ArController> { _ ->
        ArController(get(), get())
    }.onClose { it?.dispose() }

    viewModel<ArViewModel> { (args: Bundle?, savedState: Bundle?) ->
        ArViewModel.fromArgsAndSavedState(args, savedState)
    }

    viewModel<Camera2ViewModel> { (roomKey: RoomKey) ->
        Camera2ViewModel(
            get(),
            get<Application>() as LanvarioApplication,
            roomKey
        )
    }

    viewModel<CallControlViewModel> { (roomKey: RoomKey) ->
        CallControlViewModel(get<Application>() as LanvarioApplication, roomKey)
    }

    viewModel<ToolViewModel> { (application: LanvarioApplication, roomKey: RoomKey) ->
        ToolViewModel(application, roomKey)
    }
}
