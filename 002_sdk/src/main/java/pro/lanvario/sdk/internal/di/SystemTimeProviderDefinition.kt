/*
 * Koin definition that returns a new SystemTimeProvider each time it is invoked, with no
 * dependencies taken from the scope.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.util.SystemTimeProvider

internal object SystemTimeProviderDefinition : (Scope, DefinitionParameters) -> SystemTimeProvider {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SystemTimeProvider {
        return SystemTimeProvider()
    }
}
