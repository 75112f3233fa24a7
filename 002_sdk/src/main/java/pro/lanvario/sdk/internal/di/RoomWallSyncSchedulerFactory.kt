/*
 * Creates an RxJava Scheduler backed by a newly started HandlerThread, so work scheduled on it
 * runs one task at a time on that thread.
 */
package pro.lanvario.sdk.internal.di

import android.os.HandlerThread
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RoomWallSyncSchedulerFactory : (Scope, DefinitionParameters) -> Scheduler {
    override fun invoke(scope: Scope, params: DefinitionParameters): Scheduler {
        // Wall sync work runs on its own looper thread.
        val thread = HandlerThread("ROOM_WALL_SYNC")
        // The thread must be started before its looper is read; until then, looper returns null.
        thread.start()
        return AndroidSchedulers.from(thread.looper)
    }
}
