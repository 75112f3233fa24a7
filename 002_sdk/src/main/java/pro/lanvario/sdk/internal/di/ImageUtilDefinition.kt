/*
 * Koin definition that constructs a new ImageUtil, which has no dependencies, each time Koin
 * invokes it.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.util.ImageUtil

internal object ImageUtilDefinition : (Scope, DefinitionParameters) -> ImageUtil {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ImageUtil {
        return ImageUtil()
    }
}
