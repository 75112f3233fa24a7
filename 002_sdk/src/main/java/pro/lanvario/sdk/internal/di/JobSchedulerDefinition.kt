/*
 * Fetches the platform JobScheduler from the application context so Koin can inject it.
 */
package pro.lanvario.sdk.internal.di

import android.app.job.JobScheduler
import android.content.Context
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object JobSchedulerDefinition :
    Function2<Scope, DefinitionParameters, JobScheduler> {
    /**
     * The cast to a non-null JobScheduler makes a missing service throw when resolved rather than
     * yield null.
     */
    @Suppress("LongMethod")
    override fun invoke(
        scope: Scope,
        parametersHolder: DefinitionParameters,
    ): JobScheduler =
        scope.androidApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
}
