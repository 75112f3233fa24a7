/*
 * Lazy provider that resolves a PhoneNumberUtil from the component's Koin container each time it
 * is invoked. It passes the stored qualifier and parameters and returns the result typed as Any.
 */
package pro.lanvario.sdk.internal

import org.koin.core.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import pro.lanvario.sdk.internal.util.PhoneNumberUtil

internal class PhoneNumberUtilInjector(private val c: KoinComponent,
                                           private val qualifier: Qualifier?,
                                           private val parameters: ParametersDefinition?)
        : () -> Any {
    override fun invoke(): Any = c.getKoin().get<PhoneNumberUtil>(qualifier, parameters)
}
