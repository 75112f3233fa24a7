package pro.lanvario.sdk.internal.di

import android.os.Bundle
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.ui.RoomViewModel

internal object RoomViewModelCreator : (Scope, DefinitionParameters) -> RoomViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters): RoomViewModel {
        // The parameters are read by position: the args bundle first, then the saved-state bundle.
        val args = params.component1<Bundle>()
        val savedState = params.component2<Bundle>()
        return RoomViewModel.fromArgsAndSavedState(args, savedState)
    }
}
