/*
 * Creates TutorialViewModel through fromArgsAndSavedState from two Bundle parameters, arguments
 * first and saved state second, with no scope lookups.
 */
package pro.lanvario.sdk.internal.di

import android.os.Bundle
import org.koin.core.parameter.DefinitionParameters
import pro.lanvario.sdk.internal.tutorial.ui.TutorialViewModel

internal val TutorialViewModelFactory: org.koin.core.scope.Scope.(params: DefinitionParameters) -> TutorialViewModel = { params ->
    val (args: Bundle, savedState: Bundle) = params
    TutorialViewModel.fromArgsAndSavedState(args, savedState)
}
