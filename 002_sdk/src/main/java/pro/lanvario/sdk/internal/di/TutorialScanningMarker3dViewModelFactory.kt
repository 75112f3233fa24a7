/*
 * Creates TutorialScanningMarker3dViewModel from a Bundle given as the first definition parameter
 * and the application. Its two trailing arguments are resolved by type from the room scope.
 */
package pro.lanvario.sdk.internal.di

import android.os.Bundle
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import pro.lanvario.sdk.internal.tutorial.ui.TutorialScanningMarker3dViewModel

internal val TutorialScanningMarker3dViewModelFactory: org.koin.core.scope.Scope.(DefinitionParameters) -> TutorialScanningMarker3dViewModel =
    { (bundle: Bundle) ->
        val roomScope = getScope(Scope.ROOM.name)
        TutorialScanningMarker3dViewModel(androidApplication(), bundle, roomScope.get(), roomScope.get())
    }
