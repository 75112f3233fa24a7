/*
 * Koin definition that builds a PermissionUtil with no dependencies; it reads nothing from the
 * scope or the passed parameters.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.util.PermissionUtil

internal object PermissionUtilDefinition :
    Function2<Scope, DefinitionParameters, PermissionUtil> {
    @Suppress("LongMethod")
    override fun invoke(
        scope: Scope,
        parametersHolder: DefinitionParameters,
    ): PermissionUtil =
        PermissionUtil()
}
