/*
 * Registers the room-related definitions on a Koin module: five view models, a VideoCapturer
 * factory and a ROOM scope. Each definition hands construction to a creator object, passing the
 * resolving scope and the call's DefinitionParameters as it.
 */
package pro.lanvario.sdk.internal.di

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.onClose
import pro.lanvario.sdk.internal.ar.ui.ArViewModel
import pro.lanvario.sdk.internal.remotestreem.VideoCapturer
import pro.lanvario.sdk.internal.tool.ToolViewModel
import pro.lanvario.sdk.internal.ui.CallControlViewModel
import pro.lanvario.sdk.internal.ui.Camera2ViewModel
import pro.lanvario.sdk.internal.ui.RoomViewModel

internal object RoomModuleDefinition : (Module) -> Unit {

    override fun invoke(module: Module) {
        module.apply {
            // viewModel definitions are served through the Android ViewModel machinery, so an
            // instance lives as long as its ViewModelStoreOwner, and it receives the caller's
            // parameters.
            viewModel<RoomViewModel> { RoomViewModelCreator(this, it) }
            viewModel<ArViewModel> { ArViewModelCreator(this, it) }
            viewModel<Camera2ViewModel> { Camera2ViewModelCreator(this, it) }
            viewModel<CallControlViewModel> { CallControlViewModelCreator(this, it) }
            // onClose registers ToolViewModelDestroyer to run when a ToolViewModel instance is
            // released; only this definition gets that cleanup.
            viewModel<ToolViewModel> { ToolViewModelCreator(this, it) }
                .onClose(ToolViewModelDestroyer)

            // factory builds a fresh VideoCapturer on every resolution instead of sharing one.
            factory<VideoCapturer> { VideoCapturerCreator(this, it) }

            // RoomModuleScope fills the ROOM scope with its definitions.
            scope(Scope.ROOM) { RoomModuleScope(this) }
        }
    }
}
