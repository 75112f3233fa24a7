package pro.lanvario.sdk.internal.di

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.wall.UserSyncClientProvider

internal object UserSyncClientProviderFactory : Function2<Scope, DefinitionParameters, UserSyncClientProvider> {
    override fun invoke(p1: Scope, p2: DefinitionParameters) =
        with(p2) {
            // Parameters are taken by position, so callers must pass the SID first and the token
            // second.
            UserSyncClientProvider(
                p1.androidContext(),
                component1(),
                component2()
            )
        }
}
