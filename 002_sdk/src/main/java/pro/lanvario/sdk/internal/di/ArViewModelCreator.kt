package pro.lanvario.sdk.internal.di

import android.os.Bundle
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.ar.ui.ArViewModel

internal object ArViewModelCreator : (Scope, DefinitionParameters) -> ArViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters): ArViewModel {
        // The parameters are read by position: the args bundle first, then the saved-state bundle.
        val args = params.component1<Bundle>()
        val savedState = params.component2<Bundle>()
        return ArViewModel.fromArgsAndSavedState(args, savedState)
    }
}
