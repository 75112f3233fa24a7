package pro.lanvario.sdk.internal.di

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

internal val uploadModule = module {
    // A new client is built on every request, one for each roomSid.
    factory { (roomSid: String) ->
        UploadWallClient(
            get(),
            roomSid = roomSid
        )
    }
    scope(Scope.ROOM) {
        // Scoped instances are cached for the life of the room scope, so the roomSid and token
        // passed on first resolution are kept; later parameters are ignored.
        scoped { (roomSid: String, twilioAccessToken: String) ->
            RoomSyncClientProvider(
                androidContext(),
                roomSid = roomSid,
                twilioAccessToken = twilioAccessToken
            )
        }
    }
}

internal val tutorialModule = module {
    // View Models
    viewModel { TutorialViewModel(androidApplication()) }

    // Controllers/ViewModels are open-ed and closed when needed using scopes
    // Every controller should be associated with some scope that defines it final end of life
    // With scope closing all its controllers are closed with the data they used and hold as well
    scope(Scope.TUTORIAL) {
        // The controller is closed together with the tutorial scope, not with any view model.
        scoped { TutorialController(androidApplication()) } onClose { it?.close() }
        viewModel { (args: Bundle) -> TutorialScanningMarker2dViewModel(androidApplication(), args) }
        viewModel { (args: Bundle) -> TutorialScanningMarker3dViewModel(androidApplication(), args) }
        viewModel { (args: Bundle) -> TutorialScanningStaticViewModel(androidApplication(), args) }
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
