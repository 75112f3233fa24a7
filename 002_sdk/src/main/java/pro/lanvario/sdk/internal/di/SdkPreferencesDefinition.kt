/*
 * Builds SdkPreferences from the application context and the application id registered in Koin
 * under the name appId.
 */
package pro.lanvario.sdk.internal.di

import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.SdkPreferences

internal object SdkPreferencesDefinition :
    Function2<Scope, DefinitionParameters, SdkPreferences> {
    /**
     * The appId qualifier must match its declaration exactly; otherwise Koin throws when
     * resolving.
     */
    @Suppress("LongMethod")
    override fun invoke(
        scope: Scope,
        parametersHolder: DefinitionParameters,
    ): SdkPreferences =
        SdkPreferences(
            context = scope.androidApplication(),
            appId = scope.get<String>(named("appId")),
        )
}
