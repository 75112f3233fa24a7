/*
 * Koin definition that returns a new AndroidIntentCreator each time it is invoked, with nothing
 * taken from the scope or parameters.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.util.AndroidIntentCreator

internal object AndroidIntentCreatorDefinition : (Scope, DefinitionParameters) -> AndroidIntentCreator {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AndroidIntentCreator {
        return AndroidIntentCreator()
    }
}
