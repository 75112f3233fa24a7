/*
 * Supplies an ImageUtil on each call by looking it up in the root scope of the component's Koin
 * container, using the given qualifier and parameter factory.
 */
package pro.lanvario.sdk.internal.ui

import org.koin.core.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import pro.lanvario.sdk.internal.util.ImageUtil

internal class Camera2FragmentImageUtilInject(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> DefinitionParameters)?,
) : Function0<ImageUtil> {
    override fun invoke(): ImageUtil =
        component.getKoin()._scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
}
