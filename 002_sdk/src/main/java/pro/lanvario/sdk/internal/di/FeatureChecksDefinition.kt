/*
 * Koin factory that creates FeatureChecks bound to the application context rather than to any
 * activity.
 */
package pro.lanvario.sdk.internal.di

import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.FeatureChecks

internal object FeatureChecksDefinition : Function2<Scope, DefinitionParameters, FeatureChecks> {
    /**
     * Fails at resolution if Koin was started without an Android context.
     */
    @Suppress("LongMethod")
    override fun invoke(
        scope: Scope,
        parametersHolder: DefinitionParameters,
    ): FeatureChecks =
        FeatureChecks(
            context = scope.androidApplication(),
        )
}
