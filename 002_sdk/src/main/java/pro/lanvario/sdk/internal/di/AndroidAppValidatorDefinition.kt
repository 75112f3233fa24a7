/*
 * Koin definition that builds an AndroidAppValidator around the Application the Koin container was
 * started with.
 */
package pro.lanvario.sdk.internal.di

import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.AndroidAppValidator

internal object AndroidAppValidatorDefinition : (Scope, DefinitionParameters) -> AndroidAppValidator {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AndroidAppValidator {
        // androidApplication() needs Koin to have been started with an Android context, or
        // resolution fails.
        return AndroidAppValidator(scope.androidApplication())
    }
}
