package pro.lanvario.sdk.internal.tool

import android.os.Bundle
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import pro.lanvario.model.proto.DrawUpdate
import pro.lanvario.model.proto.LaserUpdate
import pro.lanvario.model.proto.ToolEventType
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.SavedStateAware
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import java.util.concurrent.TimeUnit

class ToolViewModel : ViewModel(), LanvarioKoinComponent {
    private val roomScope = getKoin().getScope(Scope.ROOM.name)
    private val roomController: RoomController = roomScope.get()
    /**
     * switchMap follows only the newest remote controller and drops messages from the one it
     * replaced.
     */
    private val dataTrackObservable = roomController.remoteLanvarioController
        .switchMap { it.remoteDataTrackMessages }

    /**
     * No timeout applies before the first update. After each update, 3 seconds of silence emits
     * one HIDE event and completes, and repeat() resubscribes so later updates start the cycle
     * again.
     */
    val laserUpdates: Observable<LaserUpdate> = dataTrackObservable.filter { it.laserUpdate != null }
        .map { it.laserUpdate }.timeout(
            Observable.never<LaserUpdate>(),
            { Observable.timer(TOOL_HIDE_DELAY_SEC, TimeUnit.SECONDS, Schedulers.computation()) },
            Observable.just(LaserUpdate(0f, 0f, ToolEventType.HIDE))
        ).repeat()

    /**
     * Same cycle as laserUpdates: wait for the first update, then emit HIDE after 3 idle seconds
     * and resubscribe.
     */
    val drawUpdates: Observable<DrawUpdate> = dataTrackObservable.filter { it.drawUpdate != null }
        .map { it.drawUpdate }.timeout(
            Observable.never<DrawUpdate>(),
            { Observable.timer(TOOL_HIDE_DELAY_SEC, TimeUnit.SECONDS, Schedulers.computation()) },
            Observable.just(DrawUpdate(0f, 0f, ToolEventType.HIDE))
        ).repeat()

    companion object : SavedStateAware.Factory<ToolViewModel> {
        const val TOOL_HIDE_DELAY_SEC = 3L

        override fun fromArgsAndSavedState(args: Bundle?, savedState: Bundle?): ToolViewModel {
            return ToolViewModel()
        }
    }
}
