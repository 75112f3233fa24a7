/*
 * Koin definition that supplies the upload queue's QueuedFileDao by asking QueuedFileDatabase for
 * it rather than constructing the DAO itself.
 */
package pro.lanvario.sdk.internal.di

import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.upload.db.QueuedFileDao
import pro.lanvario.sdk.internal.upload.db.QueuedFileDatabase

internal object QueuedFileDaoDefinition : (Scope, DefinitionParameters) -> QueuedFileDao {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): QueuedFileDao {
        // The application context is passed, so the database is not bound to a shorter-lived
        // context.
        return QueuedFileDatabase.getInstance(
            applicationContext = scope.androidApplication().applicationContext
        ).queuedFileDao()
    }
}
