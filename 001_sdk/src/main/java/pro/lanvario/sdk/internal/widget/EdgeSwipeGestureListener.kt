/*
 * Gesture listener that calls back when a fling starts near the left or right edge of the view and
 * travels inward. The edge band and the minimum travel are each 5% of the view width. onDown
 * claims only touches that begin inside one of the bands.
 */
package pro.lanvario.sdk.internal.widget

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

class EdgeSwipeGestureListener(
    private val view: View,
    private val edgeSwipeListener: () -> Unit
) :
    GestureDetector.SimpleOnGestureListener() {
    /**
     * The result is what GestureDetector reports for the down event, so touches outside both
     * bands, or a null event, are reported as unhandled.
     */
    override fun onDown(e: MotionEvent?): Boolean {
        return if (e != null) {
            isTouchInEdge(e.rawX)
        } else {
            false
        }
    }

    /**
     * Example: a width of 1000 gives a 50 px band and a 50 px minimum. A fling from x 20 to x 120
     * moves 100 px inward and fires the callback, while one from 20 to 60 does not. The method
     * returns true whether or not the callback fired.
     */
    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        val edgeWidthPx = edgeWidthPx()
        val minX = view.width * FLING_MINIMUM_DISTANCE_PERCENT_OF_SCREEN_WIDTH
        if (e1 != null && e2 != null) {
            if ((isTouchInNearEdge(e1.rawX, edgeWidthPx) && e2.rawX - e1.rawX > minX) ||
                (isTouchInFarEdge(e1.rawX, edgeWidthPx) && e1.rawX - e2.rawX > minX)
            ) {
                edgeSwipeListener()
            }
        }
        return true
    }

    private fun edgeWidthPx(): Float {
        return view.width * EDGE_PERCENT_OF_SCREEN_WIDTH
    }

    private fun isTouchInEdge(x: Float): Boolean {
        val edgeWidthPx = edgeWidthPx()
        return isTouchInNearEdge(x, edgeWidthPx) || isTouchInFarEdge(x, edgeWidthPx)
    }

    private fun isTouchInNearEdge(x: Float, edgeWidthPx: Float): Boolean {
        return x < edgeWidthPx
    }

    private fun isTouchInFarEdge(x: Float, edgeWidthPx: Float): Boolean {
        return x > view.width - edgeWidthPx
    }

    companion object {
        private const val EDGE_PERCENT_OF_SCREEN_WIDTH = .05f
        private const val FLING_MINIMUM_DISTANCE_PERCENT_OF_SCREEN_WIDTH = .05f
    }
}
