/*
 * Koin definition that builds a ToolViewModel by handing two Bundle parameters to
 * fromArgsAndSavedState.
 */
package pro.lanvario.sdk.internal.di

import android.os.Bundle
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.tool.ToolViewModel

internal object ToolViewModelCreator : (Scope, DefinitionParameters) -> ToolViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters): ToolViewModel {
        // Parameters are read by position, so callers pass the arguments Bundle first and the
        // saved-state Bundle second.
        val args = params.component1<Bundle>()
        val savedState = params.component2<Bundle>()
        return ToolViewModel.fromArgsAndSavedState(args, savedState)
    }
}
