/*
 * Picks which TelecomController implementation Koin hands out, based on the Android version the
 * device runs.
 */
package pro.lanvario.sdk.internal.di

import android.os.Build
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.telecom.AndroidTelecomController
import pro.lanvario.sdk.internal.telecom.DummyTelecomController
import pro.lanvario.sdk.internal.telecom.TelecomController

internal object TelecomControllerDefinition : (Scope, DefinitionParameters) -> TelecomController {
    override fun invoke(scope: Scope, it: DefinitionParameters): TelecomController =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            AndroidTelecomController(scope.get())
        else
            DummyTelecomController(scope.get())
}
