/*
 * Resolves an IntentCreator from the given component's Koin container on each invoke, using the
 * stored qualifier and parameter definition, and returns it as Any.
 */
package pro.lanvario.sdk.internal

import org.koin.core.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import pro.lanvario.sdk.internal.util.IntentCreator

internal class IntentCreatorInjector(
        private val c: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?)
    : () -> Any {
    override fun invoke(): Any = c.getKoin().get<IntentCreator>(qualifier, parameters)
}
