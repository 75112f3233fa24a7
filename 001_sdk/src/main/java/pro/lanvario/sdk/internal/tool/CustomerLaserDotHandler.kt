package pro.lanvario.sdk.internal.tool

import android.content.Context
import android.graphics.RectF
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import pro.lanvario.model.proto.LaserUpdate
import pro.lanvario.model.proto.ToolEventType
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.extensions.dpToPx
import pro.lanvario.sdk.internal.widget.CircleView
import kotlin.math.roundToInt

internal class CustomerLaserDotHandler(context: Context) {

    private var parentWidth = 0F
    private var parentHeight = 0F
    private var parentLeft = 0F
    private var parentTop = 0F

    private var dot = CircleView(context, ContextCompat.getColor(context, R.color.tool_laser_dot))
    private val dotRadiusPx = dpToPx(DEFAULT_LASER_DOT_RADIUS_DP, context).roundToInt()

    /**
     * The image area is read only here, so call this after the parent is laid out. Before layout
     * it is empty and every move is then ignored; later size changes are not picked up.
     */
    fun initialize(parent: FrameLayout, imageArea: RectF) {
        parentWidth = imageArea.width()
        parentHeight = imageArea.height()
        parentLeft = imageArea.left
        parentTop = imageArea.top

        dot.visibility = View.INVISIBLE
        // A later initialize (on the next resume) keeps the dot that is already added.
        if (dot.parent == null) {
            parent.addView(
                dot,
                FrameLayout.LayoutParams(dotRadiusPx * 2, dotRadiusPx * 2)
            )
        }
    }

    fun handleLaserUpdate(laserUpdate: LaserUpdate) {
        when (laserUpdate.eventType) {
            is ToolEventType.MOVE -> {
                handleLaserMove(laserUpdate.xPercent, laserUpdate.yPercent)
            }

            is ToolEventType.HIDE -> {
                handleLaserHide()
            }
            else -> {}
        }
    }

    private fun handleLaserMove(xPercent: Float, yPercent: Float) {
        // Translate the percentage coordinates into real pixel coordinates
        val x = xPercent / 100 * parentWidth + parentLeft
        val y = yPercent / 100 * parentHeight + parentTop

        // A point at 0 or below on either axis is dropped, and the dot keeps its last position and
        // visibility.
        if (x > 0 && y > 0) {
            // Offsetting by the radius centres the dot on the point. With a 16px radius (8dp at
            // density 2) and x=100, the dot's left edge lands at 84.
            dot.x = x - dotRadiusPx
            dot.y = y - dotRadiusPx
            dot.visibility = View.VISIBLE
        }
    }

    private fun handleLaserHide() {
        dot.visibility = View.INVISIBLE
    }

    companion object {
        private const val DEFAULT_LASER_DOT_RADIUS_DP = 8F
    }
}
