package pro.lanvario.sdk.internal.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.annotation.ColorInt
import kotlin.math.min

/**
 * A filled circle of one colour, as large as the view's bounds allow (the laser dot).
 */
@SuppressLint("ViewConstructor")
internal class CircleView(context: Context, @ColorInt color: Int) : View(context) {
    private val paint = Paint().apply {
        this.color = color
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawCircle(width / 2f, height / 2f, min(width, height) / 2f, paint)
    }
}
