/*
 * Draws a fading freehand line over the camera image from draw updates given in percent of the
 * image area. initialize must run first, to store that area and add the line view to the parent.
 * Each move cancels any pending fade, restores full opacity and appends a pixel point. A hide
 * starts a delayed fade that clears the line once it finishes, and the listener's flag stops an
 * interrupted fade from clearing it.
 */
package pro.lanvario.sdk.internal.tool

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import pro.lanvario.model.proto.DrawUpdate
import pro.lanvario.model.proto.ToolEventType
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.widget.LineViewGroup

class CustomerQuickDrawHandler(
    val context: Context
) {

    private var parentWidth = 0F
    private var parentHeight = 0F
    private var parentLeft = 0F
    private var parentTop = 0F

    private var lineView = LineViewGroup(
        context,
        ContextCompat.getColor(context, R.color.tool_quick_draw),
        DRAW_LINE_WIDTH_DP
    )
    /**
     * Fades alpha from 1 to 0 only after the start delay, so a finished stroke first stays fully
     * visible.
     */
    private val fadeAnimation = ObjectAnimator.ofFloat(lineView, "alpha", 1F, 0F).apply {
        duration = DRAW_FADE_DURATION
        startDelay = DRAW_FADE_START_DELAY

        addListener(object : AnimatorListenerAdapter() {

            /**
             * True when this ObjectAnimator has been canceled by a call to cancel()
             */
            private var canceled = false

            override fun onAnimationStart(animation: Animator) {
                canceled = false
            }

            // onAnimationEnd also runs after cancel, so the flag is what tells a finished fade,
            // which clears the line, from an interrupted one.
            override fun onAnimationEnd(animation: Animator) {
                if (!canceled) {
                    lineView.resetView()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                canceled = true
                lineView.alpha = 1F
            }
        })
    }

    fun initialize(parent: FrameLayout, imageArea: RectF) {
        parentWidth = imageArea.width()
        parentHeight = imageArea.height()
        parentLeft = imageArea.left
        parentTop = imageArea.top
        // The view is sized once to the parent's current size, which is 0x0 before layout. A
        // later initialize (on the next resume) keeps the view that is already added.
        if (lineView.parent == null) {
            parent.addView(
                lineView,
                FrameLayout.LayoutParams(parent.width, parent.height)
            )
        }
    }

    fun handleDrawUpdate(drawUpdate: DrawUpdate) {
        when (drawUpdate.eventType) {
            is ToolEventType.MOVE -> {
                handleDrawMove(drawUpdate.xPercent, drawUpdate.yPercent)
            }

            is ToolEventType.HIDE -> {
                handleDrawHide()
            }
            else -> {}
        }
    }

    private fun handleDrawMove(xPercent: Float, yPercent: Float) {
        // Make sure the animations aren't interrupting.
        fadeAnimation.cancel()
        lineView.alpha = 1F

        // Calculate the percentages into pixels.
        val x = (xPercent / 100) * parentWidth + parentLeft
        // Example: yPercent 50 with an image area 1000 high and top -200 gives 50 / 100 * 1000 -
        // 200 = 300.
        val y = (yPercent / 100) * parentHeight + parentTop

        // Points at zero or below on either axis are dropped.
        if (x > 0 && y > 0) {
            lineView.addPoint(PointF(x, y))
        }
    }

    private fun handleDrawHide() {
        lineView.latestPoint = null
        // A move during the delay or the fade cancels it, so the line is kept.
        fadeAnimation.start()
    }

    companion object {
        private const val DRAW_LINE_WIDTH_DP = 8F
        /**
         * Both times are in milliseconds, as ObjectAnimator takes them.
         */
        private const val DRAW_FADE_START_DELAY = 1000L
        private const val DRAW_FADE_DURATION = 1000L
    }
}
