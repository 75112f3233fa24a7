/*
 * Supplies Koin with a ComponentName naming the upload service class inside the host application's
 * package.
 */
package pro.lanvario.sdk.internal.di

import android.content.ComponentName
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.upload.UploadManagerService

internal object ComponentNameDefinition :
    Function2<Scope, DefinitionParameters, ComponentName> {
    /**
     * The class name comes from reflection, so moving or renaming the service needs no change
     * here.
     */
    @Suppress("LongMethod")
    override fun invoke(
        scope: Scope,
        parametersHolder: DefinitionParameters,
    ): ComponentName =
        ComponentName(
            scope.androidApplication(),
            UploadManagerService::class.java.name,
        )
}
