/*
 * Supplies the user wall sync Scheduler: each call starts a new HandlerThread and wraps its
 * looper, so user wall work runs serially on that thread; the parameters are unused.
 */
package pro.lanvario.sdk.internal.di

import android.os.HandlerThread
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object UserWallSchedulerFactory : Function2<Scope, DefinitionParameters, Scheduler> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Scheduler =
        with(HandlerThread(LANVARIO_USER_WALL_SYNC_THREAD)) {
            start()
            AndroidSchedulers.from(looper)
        }

    private const val LANVARIO_USER_WALL_SYNC_THREAD = "USER_WALL_SYNC"
}
