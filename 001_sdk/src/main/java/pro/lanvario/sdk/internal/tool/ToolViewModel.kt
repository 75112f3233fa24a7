package pro.lanvario.sdk.internal.tool

import android.os.Bundle
import android.view.MotionEvent
import androidx.annotation.DrawableRes
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import pro.lanvario.model.proto.DrawUpdate
import pro.lanvario.model.proto.LaserUpdate
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.SavedStateAware
import pro.lanvario.sdk.internal.SessionConfig
import pro.lanvario.sdk.internal.SessionController
import pro.lanvario.sdk.internal.ar.ProController
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.filterDrawUpdates
import pro.lanvario.sdk.internal.extensions.filterLaserUpdates
import pro.lanvario.sdk.internal.extensions.handleLaserOrientation
import pro.lanvario.sdk.internal.extensions.handleLaserTimeout
import pro.lanvario.sdk.internal.extensions.handleQuickDrawOrientation
import pro.lanvario.sdk.internal.extensions.handleQuickDrawTimeout
import pro.lanvario.sdk.internal.extensions.iconDrawableRes
import pro.lanvario.sdk.internal.extensions.labelStringRes
import pro.lanvario.sdk.internal.util.Orientation
import java.util.concurrent.TimeUnit

internal class ToolViewModel : ViewModel(), LanvarioKoinComponent {
    private val roomScope = getKoin().getScope(Scope.ROOM.name)
    private val roomController: RoomController = roomScope.get()
    private val proController: ProController = roomScope.get()
    private val sessionController: SessionController = getKoin().get()
    /**
     * switchMap follows only the newest remote controller and drops messages from the one it
     * replaced.
     */
    private val dataTrackObservable = roomController.remoteLanvarioController
        .switchMap { it.remoteDataTrackMessages }

    val currentOrientation: Observable<Orientation> = sessionController.orientationValue

    /**
     * Updates are turned to the local orientation. No timeout applies before the first update.
     * After each update, 3 seconds of silence emits one HIDE event and completes, and repeat()
     * resubscribes so later updates start the cycle again.
     */
    val laserUpdates: Observable<LaserUpdate> = dataTrackObservable
        .filterLaserUpdates()
        .handleLaserOrientation(currentOrientation)
        .handleLaserTimeout()

    /**
     * Same cycle as laserUpdates: wait for the first update, then emit HIDE after 3 idle seconds
     * and resubscribe.
     */
    val drawUpdates: Observable<DrawUpdate> = dataTrackObservable
        .filterDrawUpdates()
        .handleQuickDrawOrientation(currentOrientation)
        .handleQuickDrawTimeout()

    val selectedTool: Observable<SessionConfig.Tool> = roomController.currentTool

    private val sessionTools: Observable<Set<SessionConfig.Tool>> =
        roomController.localParticipantSessionConfig.map { it.tools }

    /**
     * Pro sessions get the streemshot button; sessions with tools get the tools button, showing
     * the selected tool's icon.
     */
    val buttonsUiState: Observable<ButtonsUiState> = Observables.combineLatest(
        roomController.localParticipantSessionConfig,
        selectedTool
    ) { sessionConfig, tool ->
        ButtonsUiState(
            streemshotButtonVisible = sessionConfig.isPro(),
            toolButtonVisible = sessionConfig.tools.isNotEmpty(),
            toolButtonIconImageRes = tool.iconDrawableRes()
        )
    }

    private val toolsShown = BehaviorSubject.createDefault(false)

    /**
     * The session's tools while the tool strip is shown, with the selected one marked; an empty
     * list hides the strip.
     */
    val toolsToDisplay: Observable<List<ToolModel>> = Observables.combineLatest(
        toolsShown,
        sessionTools,
        selectedTool
    ) { shown, tools, selected ->
        if (shown) {
            tools.map { ToolModel(it, it.iconDrawableRes(), it.labelStringRes(), it == selected) }
        } else {
            emptyList()
        }
    }

    val streemshotDownloadUrls: Observable<String> = proController.streemshotDownloadUrls

    private var autoDismissTimer: Disposable? = null

    fun onStreemshotButtonClicked() {
        proController.createLanvarioShotRequest()
    }

    /**
     * Shows the tool strip, or hides it when it is shown.
     */
    fun onToolButtonClicked() {
        setToolsShown(toolsShown.value != true)
    }

    fun onToolSelected(tool: SessionConfig.Tool) {
        roomController.setCurrentTool(tool)
        restartAutoDismissTimerIfToolsShown()
    }

    /**
     * A touch on the image: arrows take the event (a copy, as the framework reuses it), laser and
     * quick draw the point, which is drawn until the finger lifts.
     */
    fun onToolTouchEvent(event: MotionEvent, xPercent: Float, yPercent: Float) {
        roomController.onToolTouchEvent(MotionEvent.obtain(event))
        roomController.sendDrawingInformation(
            xPercent,
            yPercent,
            drawing = event.actionMasked != MotionEvent.ACTION_UP && event.actionMasked != MotionEvent.ACTION_CANCEL
        )
    }

    /**
     * The tool strip hides itself after TOOLS_AUTO_DISMISS_DELAY_SEC without interaction.
     */
    fun restartAutoDismissTimerIfToolsShown() {
        autoDismissTimer?.dispose()
        if (toolsShown.value == true) {
            autoDismissTimer = Observable.timer(TOOLS_AUTO_DISMISS_DELAY_SEC, TimeUnit.SECONDS, Schedulers.computation())
                .subscribe { toolsShown.onNext(false) }
        }
    }

    private fun setToolsShown(shown: Boolean) {
        toolsShown.onNext(shown)
        restartAutoDismissTimerIfToolsShown()
    }

    fun destroy() {
        autoDismissTimer?.dispose()
    }

    override fun onCleared() {
        destroy()
        super.onCleared()
    }

    data class ButtonsUiState(
        val streemshotButtonVisible: Boolean,
        val toolButtonVisible: Boolean,
        @DrawableRes val toolButtonIconImageRes: Int?
    )

    companion object : SavedStateAware.Factory<ToolViewModel> {
        const val TOOL_HIDE_DELAY_SEC = 3L
        const val TOOLS_AUTO_DISMISS_DELAY_SEC = 5L

        override fun fromArgsAndSavedState(args: Bundle?, savedState: Bundle?): ToolViewModel {
            return ToolViewModel()
        }
    }
}
