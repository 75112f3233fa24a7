/*
 * Koin definition that builds a CallControlViewModel by handing two Bundle parameters to
 * fromArgsAndSavedState.
 */
package pro.lanvario.sdk.internal.di

import android.os.Bundle
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.ui.CallControlViewModel

internal object CallControlViewModelCreator : (Scope, DefinitionParameters) -> CallControlViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters): CallControlViewModel {
        // Parameters are read by position, so callers must pass the arguments Bundle first and the
        // saved-state Bundle second.
        val args = params.component1<Bundle>()
        val savedState = params.component2<Bundle>()
        return CallControlViewModel.fromArgsAndSavedState(args, savedState)
    }
}
