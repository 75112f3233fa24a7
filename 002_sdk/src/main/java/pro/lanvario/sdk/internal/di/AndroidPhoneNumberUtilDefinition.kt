/*
 * Koin definition that returns a new AndroidPhoneNumberUtil on every invocation, with no
 * dependencies taken from the scope or the parameters.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.util.AndroidPhoneNumberUtil

internal object AndroidPhoneNumberUtilDefinition : (Scope, DefinitionParameters) -> AndroidPhoneNumberUtil {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AndroidPhoneNumberUtil {
        return AndroidPhoneNumberUtil()
    }
}
