/*
 * Resolves an ImageUtil from the Koin root scope of the given component. It passes along the
 * optional qualifier and the optional parameter supplier.
 */
package pro.lanvario.sdk.internal.ar.ui

import org.koin.core.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import pro.lanvario.sdk.internal.util.ImageUtil

internal class ImageUtilInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> DefinitionParameters)?
) : () -> ImageUtil {
    /**
     * Each call does a fresh lookup. Whether it returns a new instance depends on how ImageUtil is
     * defined.
     */
    override fun invoke(): ImageUtil =
        with(component.getKoin()) { _scopeRegistry.rootScope.get<ImageUtil>(qualifier, parameters) }
}
