/*
 * Builds a UserSyncClientProvider from the Android context registered with Koin and the first two
 * definition parameters, passed in order.
 */
package pro.lanvario.sdk.internal.di

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.wall.UserSyncClientProvider

internal object UserSyncClientProviderFactory : Function2<Scope, DefinitionParameters, UserSyncClientProvider> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        with(parameters) {
            // androidContext() needs a context registered at Koin startup.
            UserSyncClientProvider(
                scope.androidContext(),
                component1(),
                component2()
            )
        }
}
