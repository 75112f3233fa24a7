/*
 * Lazy provider that resolves a TelecomController from the component's Koin container each time it
 * is invoked. It passes the stored qualifier and parameters and returns the result typed as Any.
 */
package pro.lanvario.sdk.internal

import org.koin.core.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import pro.lanvario.sdk.internal.telecom.TelecomController

internal class TelecomControllerInjector(private val c: KoinComponent,
                                         private val qualifier: Qualifier?,
                                         private val parameters: ParametersDefinition?)
    : () -> Any {
    override fun invoke(): Any = c.getKoin().get<TelecomController>(qualifier, parameters)
}
