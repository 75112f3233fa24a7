/*
 * Builds TutorialScanningStaticViewModel from a Bundle given as the first parameter and the
 * Android application. Its last two arguments are resolved by type from the room scope.
 */
package pro.lanvario.sdk.internal.di

import android.os.Bundle
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import pro.lanvario.sdk.internal.tutorial.ui.TutorialScanningStaticViewModel

internal val TutorialScanningStaticViewModelFactory: org.koin.core.scope.Scope.(DefinitionParameters) -> TutorialScanningStaticViewModel =
    { (bundle: Bundle) ->
        val roomScope = getScope(Scope.ROOM.name)
        TutorialScanningStaticViewModel(androidApplication(), bundle, roomScope.get(), roomScope.get())
    }
