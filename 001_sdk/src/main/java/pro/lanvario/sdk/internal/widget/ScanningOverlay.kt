/*
 * Dims the whole view with an overlay colour, except for a cleared rectangle centred between a
 * header area and a bottom area, with a nine-patch frame drawn around it. The colour and aspect
 * ratio come from XML attributes in init. onMeasure recomputes the mask rectangle and frame bounds
 * when the measured size changes, and onDraw paints only once both exist. An aspectRatio set in
 * code is read only at the next size change.
 */
package pro.lanvario.sdk.internal.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.NinePatchDrawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import pro.lanvario.sdk.R

internal class ScanningOverlay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    companion object {
        private val TAG = ScanningOverlay::class.java.simpleName
        private const val DEFAULT_ASPECT_RATIO = "1:1"
    }

    /**
     * Both stay null until the first onMeasure, and setMaskRect returns early while either is
     * null.
     */
    private var parentWidth: Int? = null
    private var parentHeight: Int? = null
    private var defaultOverlayColor: Int = ContextCompat.getColor(context, R.color.defaultBackgroundColor)
    var overlayColor: Int = defaultOverlayColor
    var aspectRatio: String = DEFAULT_ASPECT_RATIO
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var maskRect: Rect? = null
    private var maskFrame: NinePatchDrawable? = null

    init {
        if (attrs != null) {
            context.theme.obtainStyledAttributes(attrs, R.styleable.ScanningOverlay, defStyleAttr, 0).apply {
                try {
                    overlayColor = getColor(R.styleable.ScanningOverlay_overlayColor, defaultOverlayColor)
                    aspectRatio = getString(R.styleable.ScanningOverlay_aspectRatio) ?: DEFAULT_ASPECT_RATIO
                } finally {
                    recycle()
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Recomputing only when the size changes means repeated layout passes at the same size do
        // not reload the frame drawable.
        if (parentWidth == null || parentHeight == null || width != parentWidth || height != parentHeight) {
            Log.d(TAG, "Setting parent dimensions $width:$height")
            parentWidth = width
            parentHeight = height
            setMaskRect()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawOverlay(canvas)
    }

    private fun setMaskRect() {
        val pw = parentWidth ?: return // Return immediately if we don't yet have widths
        val ph = parentHeight ?: return // Return immediately if we don't yet have widths

        // Retrieve aspect ratio values
        val (aspectRatioWidth, aspectRatioHeight) = aspectRatio.split(":").map { it.toFloat() }
        val targetRatio = aspectRatioWidth / aspectRatioHeight

        // The usable box is the width minus horizontal padding, and the height minus top padding
        // plus the header area and bottom padding plus the bottom area.
        val maximumMaskWidth = (pw - paddingLeft - paddingRight).toFloat()
        val headerSafeArea = paddingTop + resources.getDimension(R.dimen.headerSafeArea).toInt()
        val bottomSafeArea = paddingBottom + resources.getDimension(R.dimen.scanningStepBottomArea).toInt()
        val maximumMaskHeight = (ph - headerSafeArea - bottomSafeArea).toFloat()
        val maximumRatio = maximumMaskWidth / maximumMaskHeight
        var maskWidth = maximumMaskWidth
        var maskHeight = maximumMaskHeight

        try {
            // The target ratio is fitted into the box. For a 1000x800 box (ratio 1.25), "1:1" is
            // narrower, so the width becomes 800 and the mask is 800x800. "16:9" (about 1.78) is
            // wider, so the height becomes about 562. Equal ratios keep both maximums.
            if (targetRatio > maximumRatio) {
                // calculate height
                maskHeight = maskWidth / targetRatio
            } else if (maximumRatio > targetRatio) {
                // calculate width
                maskWidth = maskHeight * targetRatio
            }

            // The frame extends 4dp past the mask on every side so that it surrounds the cleared
            // area.
            val maskFrameOffset = TypedValue
                .applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4f,
                    resources.displayMetrics
                ).toInt()

            // Center mask rect inside view
            val left = paddingLeft + (maximumMaskWidth * 0.5f - maskWidth * 0.5f).toInt()
            // Centring example: an 800-wide mask in a 1000-wide box gets left = paddingLeft + 100.
            val top = headerSafeArea + (maximumMaskHeight * 0.5f - maskHeight * 0.5f).toInt()
            maskRect = Rect(left, top, left + maskWidth.toInt(), top + maskHeight.toInt())

            // A drawable of another type fails this cast, and the error is wrapped and rethrown
            // below.
            maskFrame = ContextCompat.getDrawable(context, R.drawable.scanning_frame) as NinePatchDrawable?
            maskFrame?.bounds = Rect(
                left - maskFrameOffset,
                top - maskFrameOffset,
                left + maskWidth.toInt() + maskFrameOffset,
                top + maskHeight.toInt() + maskFrameOffset
            )
        } catch (t: Throwable) {
            // Here width and height are the View's own current size, not pw and ph.
            Log.d(TAG, "$maskWidth:$maskHeight, $width:$height, $targetRatio, $aspectRatio")
            throw RuntimeException("Error while trying to create rect for overlay mask", t)
        }
    }

    private fun drawOverlay(canvas: Canvas) {
        // Nothing is drawn until setMaskRect has produced both the mask and the frame.
        val mask = maskRect ?: return
        val frame = maskFrame ?: return

        paint.apply {
            color = overlayColor
            style = Paint.Style.FILL
        }

        // Draw background overlay
        canvas.drawColor(overlayColor)
        // With CLEAR, the rectangle erases the mask area of the fill just drawn instead of
        // painting a colour, so the paint's colour has no effect on it.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        canvas.drawRect(mask, paint)

        // The frame is drawn last so that it sits over the edge of the cleared area.
        frame.draw(canvas)
    }
}
