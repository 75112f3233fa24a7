/*
 * Turns the session's data-track stream into laser and quick-draw tool events. Messages are
 * narrowed to one update kind, their percentage coordinates are rotated to the device's current
 * orientation, and a HIDE event is injected after a quiet spell; no timer runs before the first
 * update arrives. The orientation operators use withLatestFrom, so updates that arrive before the
 * orientation stream has emitted are dropped. Each tool also maps to an icon and a label resource,
 * and views get fade and scale animators that are built but not started.
 */
package pro.lanvario.sdk.internal.extensions

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import pro.lanvario.model.proto.DataTrackMessage
import pro.lanvario.model.proto.DrawUpdate
import pro.lanvario.model.proto.LaserUpdate
import pro.lanvario.model.proto.ToolEventType
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.SessionConfig
import pro.lanvario.sdk.internal.tool.ToolViewModel
import pro.lanvario.sdk.internal.util.Orientation
import java.util.concurrent.TimeUnit

/**
 * Keeps only messages that carry a laser update and unwraps it; messages of any other kind are
 * discarded.
 */
internal fun Observable<DataTrackMessage>.filterLaserUpdates() = filter { it.laserUpdate != null }.map<LaserUpdate> { it.laserUpdate }

/**
 * Draw-update counterpart of the laser filter above; messages without a draw update are discarded.
 */
internal fun Observable<DataTrackMessage>.filterDrawUpdates() = filter { it.drawUpdate != null }.map<DrawUpdate> { it.drawUpdate }

/**
 * Pairs each update with the most recently emitted orientation. Copy replaces only the two
 * coordinates, so the event type and other fields pass through unchanged.
 */
internal fun Observable<LaserUpdate>.handleLaserOrientation(currentOrientation: Observable<Orientation>) =
    withLatestFrom(currentOrientation, BiFunction { update: LaserUpdate, orientation: Orientation ->
        convertToLocalCoordinates(xPercent = update.xPercent, yPercent = update.yPercent, orientation = orientation)
        .let { (x, y) -> update.copy(xPercent = x, yPercent = y) }
})

// Emits a HIDE event once no update has arrived for TOOL_HIDE_DELAY_SEC (3 seconds), then resubscribes.
internal fun Observable<LaserUpdate>.handleLaserTimeout() = timeout(
    Observable.never<Long>(),
    Function { Observable.timer(ToolViewModel.TOOL_HIDE_DELAY_SEC, TimeUnit.SECONDS, Schedulers.computation()) },
    Observable.just(LaserUpdate(eventType = ToolEventType.HIDE))).repeat()

/**
 * Applies the same rotation as the laser path to draw updates, here with positional arguments.
 */
internal fun Observable<DrawUpdate>.handleQuickDrawOrientation(
    currentOrientation: Observable<Orientation>
) = withLatestFrom(
    currentOrientation,
    BiFunction { update: DrawUpdate, orientation: Orientation ->
        convertToLocalCoordinates(update.xPercent, update.yPercent, orientation)
            .let { (x, y) -> update.copy(xPercent = x, yPercent = y) }
    })

// Emits a HIDE event once no update has arrived for TOOL_HIDE_DELAY_SEC (3 seconds), then resubscribes.
internal fun Observable<DrawUpdate>.handleQuickDrawTimeout() = timeout(
    Observable.never<Long>(),
    Function { Observable.timer(ToolViewModel.TOOL_HIDE_DELAY_SEC, TimeUnit.SECONDS, Schedulers.computation()) },
    Observable.just(DrawUpdate(eventType = ToolEventType.HIDE)))
    .repeat()

// Rotates percentage coordinates into the local device orientation.
private fun convertToLocalCoordinates(
    xPercent: Float,
    yPercent: Float,
    orientation: Orientation
) = when (orientation) {
    // The axes swap and the new x is mirrored; for example (20, 30) becomes (100 - 30, 20) = (70,
    // 20).
    Orientation.LANDSCAPE_LEFT -> 100 - yPercent to xPercent
    // This is the opposite rotation, with the new y mirrored; for example (20, 30) becomes (30,
    // 100 - 20) = (30, 80).
    Orientation.LANDSCAPE_RIGHT -> yPercent to 100 - xPercent
    // Portrait coordinates pass through unchanged.
    Orientation.PORTRAIT -> xPercent to yPercent
}

/**
 * Any tool value without its own case, including any added to the enum later, gets the quick-draw
 * icon through the else branch.
 */
@DrawableRes
internal fun SessionConfig.Tool.iconDrawableRes() = when (this) {
    SessionConfig.Tool.QUICKDRAW -> R.drawable.ic_tool_quickdraw
    SessionConfig.Tool.MEASURE -> R.drawable.ic_tool_measure
    SessionConfig.Tool.LASER -> R.drawable.ic_tool_laser
    SessionConfig.Tool.OBJECT3D -> R.drawable.ic_tool_3dobject
    SessionConfig.Tool.ANNOTATE -> R.drawable.ic_tool_annotate
    SessionConfig.Tool.ARROW -> R.drawable.ic_tool_arrow
    else -> R.drawable.ic_tool_quickdraw
}

/**
 * As with the icons, any tool without its own case gets the quick-draw label.
 */
@StringRes
internal fun SessionConfig.Tool.labelStringRes() = when (this) {
    SessionConfig.Tool.QUICKDRAW -> R.string.tool_label_quickdraw
    SessionConfig.Tool.MEASURE -> R.string.tool_label_measure
    SessionConfig.Tool.LASER -> R.string.tool_label_laser
    SessionConfig.Tool.OBJECT3D -> R.string.tool_label_3dobject
    SessionConfig.Tool.ANNOTATE -> R.string.tool_label_annotate
    SessionConfig.Tool.ARROW -> R.string.tool_label_arrow
    else -> R.string.tool_label_quickdraw
}

/**
 * Fades the view from one alpha to another over the duration; the caller starts the animator.
 */
internal fun View.modifyAlpha(from: Float, to: Float, durationMillis: Long): ObjectAnimator =
    ObjectAnimator.ofFloat(this, View.ALPHA, from, to).setDuration(durationMillis)

/**
 * Scales the view evenly on both axes from one factor to another over the duration; the caller
 * starts the animator.
 */
internal fun View.modifyScale(from: Float, to: Float, durationMillis: Long): ObjectAnimator =
    ObjectAnimator.ofPropertyValuesHolder(
        this,
        PropertyValuesHolder.ofFloat(View.SCALE_X, from, to),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to)
    ).setDuration(durationMillis)
