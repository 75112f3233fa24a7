package pro.lanvario.sdk.internal.di

import android.os.Build
import android.os.Bundle
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module
import org.koin.dsl.onClose
import pro.lanvario.sdk.internal.tutorial.TutorialController
import pro.lanvario.sdk.internal.tutorial.ui.TutorialScanningMarker2dViewModel
import pro.lanvario.sdk.internal.tutorial.ui.TutorialScanningMarker3dViewModel
import pro.lanvario.sdk.internal.tutorial.ui.TutorialScanningPlaneTapViewModel
import pro.lanvario.sdk.internal.tutorial.ui.TutorialScanningStaticViewModel
import pro.lanvario.sdk.internal.tutorial.ui.TutorialStepViewModel
import pro.lanvario.sdk.internal.tutorial.ui.TutorialViewModel
import pro.lanvario.sdk.internal.upload.UploadWallClient
import pro.lanvario.sdk.internal.wall.RoomSyncClientProvider
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import pro.lanvario.sdk.internal.wall.ReadableUserWall
import pro.lanvario.sdk.internal.wall.TwilioUserWallSync
import pro.lanvario.sdk.internal.wall.UserSyncClientProvider
import pro.lanvario.sdk.internal.wall.UserWall
import pro.lanvario.sdk.internal.wall.WallSync
import pro.lanvario.sdk.internal.wall.WritableUserWall
import pro.lanvario.commons.model.proto.user.UserWallItem
import android.app.Application
import android.content.Context
import androidx.annotation.RequiresApi
import org.koin.core.module.Module
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.ar.ui.ArViewModel
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.logging.CentralizedLogger
import pro.lanvario.sdk.internal.logging.ScribeApi
import pro.lanvario.sdk.internal.logging.ScribeLogger
import pro.lanvario.sdk.internal.remotestreem.MediaRoom
import pro.lanvario.sdk.internal.remotestreem.RemoteLanvarioController
import pro.lanvario.sdk.internal.remotestreem.twilio.TwilioMediaRoom
import pro.lanvario.sdk.internal.ui.RoomViewModel
import pro.lanvario.sdk.internal.util.TimeProvider
import pro.lanvario.sdk.internal.wall.RoomWall

internal val uploadModule = module {
    // A new client is built on every request, one for each roomSid.
    factory { (roomSid: String) ->
        UploadWallClient(
            get(),
            roomSid = roomSid
        )
    }
    // The per-UploadWallClient scope that gives each client its room wall (the ROOM scope's
    // RoomSyncClientProvider stands in RoomModuleScope)
    LanvarioUploadModule(this)
}

@RequiresApi(Build.VERSION_CODES.N)
internal val tutorialModule = module {
    // View Models
    viewModel(definition = TutorialViewModelFactory)

    // Controllers/ViewModels are open-ed and closed when needed using scopes
    // Every controller should be associated with some scope that defines it final end of life
    // With scope closing all its controllers are closed with the data they used and hold as well
    scope(Scope.TUTORIAL) {
        // The controller is closed together with the tutorial scope, not with any view model.
        scoped(definition = TutorialControllerFactory) onClose TutorialControllerDisposer
        viewModel(definition = TutorialScanningMarker2dViewModelFactory)
        viewModel(definition = TutorialScanningMarker3dViewModelFactory)
        viewModel(definition = TutorialScanningStaticViewModelFactory)
        viewModel { (args: Bundle) ->
            // AR and room controllers live in the room scope, not in the tutorial scope
            val roomScope = getScope(Scope.ROOM.name)
            TutorialScanningPlaneTapViewModel(
                androidApplication(),
                args,
                roomScope.get(),
                roomScope.get()
            )
        }
        viewModel { (args: Bundle) ->
            TutorialStepViewModel(androidApplication(), get(), args)
        }
    }
}

internal val userWallModule = module {
    factory<UserSyncClientProvider> { (userSid: String, twilioAccessToken: String) ->
        UserSyncClientProvider(androidContext(), userSid, twilioAccessToken)
    }
    // Schedulers.single() is RxJava's shared single-thread scheduler, so every wall sync runs
    // serially on one thread.
    factory<Scheduler>(named(SchedulerTypes.UserWallSync)) { Schedulers.single() }
    factory<WallSync<UserWallItem>> { (userSid: String, twilioAccessToken: String) ->
        TwilioUserWallSync(get { parametersOf(userSid, twilioAccessToken) }, get(named(SchedulerTypes.UserWallSync)))
    }
    // Being a factory, resolving ReadableUserWall and WritableUserWall separately yields two
    // distinct UserWall instances, each with its own sync.
    factory {(userSid: String, twilioAccessToken: String) ->
        UserWall(wallSync = get { parametersOf(userSid, twilioAccessToken) })
    } binds arrayOf(ReadableUserWall::class, WritableUserWall::class)
}

val roomModule: Module = module {
    // The view models (parameters matched by position, so callers must pass args before
    // savedState), the video capturer and the ROOM scope.
    RoomModuleDefinition(this)
}

val remoteLanvarioModule: Module = module {
    scope(Scope.REMOTE_LANVARIO) {
        // The controller and media room depend on instances held by the enclosing room scope
        scoped<RemoteLanvarioController> {
            // The room scope is looked up by name when this is resolved, so the controller can
            // only be created while the room scope is still open.
            val roomScope = getScope(Scope.ROOM.name)
            RemoteLanvarioController(
                roomScope.get<RoomController>(),
                roomScope.get<RoomWall>(),
                roomScope.get<String>(StringValue.ROOM_SID),
                get<LanvarioApi>()
            )
        } onClose { it?.dispose() }

        // Each request builds a new media room and reads the access token from the room scope at
        // that moment.
        factory<MediaRoom> { (twilioRoomSid: String) ->
            val roomScope = getScope(Scope.ROOM.name)
            val context: Context = androidApplication()
            TwilioMediaRoom(context, twilioRoomSid, roomScope.get<String>(StringValue.TWILIO_ACCESS_TOKEN))
        }
    }
}

val sdkModule: Module = module {
    SdkModuleDefinition(this)
}

val telecomModule: Module = module {
    TelecomModuleBlock()
}

val loggingModule: Module = module {
    // One logger for the whole app, disposed when its definition is closed.
    single<CentralizedLogger> {
        ScribeLogger(get<ScribeApi>(), get<TimeProvider>(), get<Application>())
    } onClose { it?.dispose() }
}
