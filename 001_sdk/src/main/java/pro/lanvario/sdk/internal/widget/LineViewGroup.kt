/*
 * Draws a polyline as a stack of child views, one per segment. Each point after the first adds a
 * Line child that draws from the previous stored point to the new one. All segments share one
 * rounded, anti-aliased paint. resetView clears the children, the stored points and latestPoint
 * together, so the next point starts a new line.
 */
package pro.lanvario.sdk.internal.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import pro.lanvario.sdk.internal.extensions.dpToPx

@SuppressLint("ViewConstructor")
internal class LineViewGroup(context: Context,
                             @ColorInt lineColor: Int,
                             lineWidth: Float) : FrameLayout(context) {

    /**
     * Points are kept in insertion order, and each new segment reads its two ends from the last
     * two entries.
     */
    private val points: MutableList<PointF> = mutableListOf()
    private val drawPaint: Paint = Paint().apply {
        color = lineColor
        isAntiAlias = true
        strokeWidth = dpToPx(lineWidth, context)
        strokeCap = Paint.Cap.ROUND
    }

    var latestPoint: PointF? = null

    fun addPoint(newPoint: PointF) {
        val previousPoint = latestPoint
        points.add(newPoint)
        val pointsCount = points.size
        // The first point after creation or resetView leaves the size at 1, so no view is added.
        // The second point gives a Line from points[0] to points[1].
        if (pointsCount > 1 && previousPoint != null) {
            Line(context, drawPaint, points[pointsCount - 2], points[pointsCount - 1]).apply {
                addView(this)
            }
        }
        latestPoint = newPoint
    }

    fun resetView() {
        removeAllViews()
        points.clear()
        latestPoint = null
    }

    /**
     * Each Line is added without layout params, so FrameLayout's defaults make it fill the group
     * and its points are drawn in the group's own coordinates.
     */
    class Line(context: Context,
               private val paint: Paint,
               private val startPoint: PointF,
               private val endPoint: PointF) : View(context) {
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawLine(
                startPoint.x,
                startPoint.y,
                endPoint.x,
                endPoint.y,
                paint
            )
        }
    }
}
