/*
 * Creates the UploadManager from the application context, the named appId and baseUrl strings and
 * the queued-file DAO, all resolved from the Koin scope.
 */
package pro.lanvario.sdk.internal.di

import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.upload.UploadManager
import pro.lanvario.sdk.internal.upload.db.QueuedFileDao

internal object UploadManagerDefinition :
    Function2<Scope, DefinitionParameters, UploadManager> {
    /**
     * The value registered as appId is passed to the parameter appSid; both name the same string
     * from the graph.
     */
    @Suppress("LongMethod")
    override fun invoke(
        scope: Scope,
        parametersHolder: DefinitionParameters,
    ): UploadManager =
        UploadManager(
            applicationContext = scope.androidApplication(),
            appSid = scope.get<String>(named("appId")),
            baseUrl = scope.get<String>(named("baseUrl")),
            queuedFileDao = scope.get<QueuedFileDao>(),
        )
}
