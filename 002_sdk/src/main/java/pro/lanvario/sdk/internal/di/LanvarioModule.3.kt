package pro.lanvario.sdk.internal.di

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.annotation.RequiresApi
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module
import org.koin.dsl.onClose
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

val roomModule: Module = module {
    // Parameters are matched by position, so callers must pass args before savedState.
    viewModel { (args: Bundle, savedState: Bundle) ->
        RoomViewModel.fromArgsAndSavedState(args, savedState)
    }
    viewModel { (args: Bundle, savedState: Bundle) ->
        ArViewModel.fromArgsAndSavedState(args, savedState)
    }
}

val userWallModule: Module = module {
}

val uploadModule: Module = module {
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

@RequiresApi(24)
val tutorialModule: Module = module {
}

val sdkModule: Module = module {
}

val telecomModule: Module = module {
}

val loggingModule: Module = module {
    // One logger for the whole app, disposed when its definition is closed.
    single<CentralizedLogger> {
        ScribeLogger(get<ScribeApi>(), get<TimeProvider>(), get<Application>())
    } onClose { it?.dispose() }
}
