/*
 * Creates TutorialScanningMarker2dViewModel from a Bundle given as the first definition parameter
 * and the Android application. Its last two constructor arguments are resolved by type from the
 * room scope.
 */
package pro.lanvario.sdk.internal.di

import android.os.Bundle
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import pro.lanvario.sdk.internal.tutorial.ui.TutorialScanningMarker2dViewModel

internal val TutorialScanningMarker2dViewModelFactory: org.koin.core.scope.Scope.(DefinitionParameters) -> TutorialScanningMarker2dViewModel =
    { (bundle: Bundle) ->
        val roomScope = getScope(Scope.ROOM.name)
        TutorialScanningMarker2dViewModel(
            androidApplication(),
            bundle,
            roomScope.get(),
            roomScope.get()
        )
    }
