/*
 * Koin definition that builds a Camera2ViewModel by handing two Bundle parameters to
 * fromArgsAndSavedState.
 */
package pro.lanvario.sdk.internal.di

import android.os.Bundle
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.ui.Camera2ViewModel

internal object Camera2ViewModelCreator : (Scope, DefinitionParameters) -> Camera2ViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters): Camera2ViewModel {
        // Parameters are read by position, so callers pass the arguments Bundle first and the
        // saved-state Bundle second.
        val args = params.component1<Bundle>()
        val savedState = params.component2<Bundle>()
        return Camera2ViewModel.fromArgsAndSavedState(args, savedState)
    }
}
