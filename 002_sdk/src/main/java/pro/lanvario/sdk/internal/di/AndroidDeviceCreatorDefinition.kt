/*
 * Koin definition that builds an AndroidDeviceCreator from the Application and the SdkPreferences
 * registered in the same container.
 */
package pro.lanvario.sdk.internal.di

import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.AndroidDeviceCreator
import pro.lanvario.sdk.internal.SdkPreferences

internal object AndroidDeviceCreatorDefinition : (Scope, DefinitionParameters) -> AndroidDeviceCreator {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AndroidDeviceCreator {
        // SdkPreferences must be defined in a loaded module, or scope.get fails when this
        // definition is resolved.
        return AndroidDeviceCreator(
            context = scope.androidApplication(),
            sdkPreferences = scope.get<SdkPreferences>()
        )
    }
}
