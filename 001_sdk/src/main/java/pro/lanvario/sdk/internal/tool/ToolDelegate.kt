package pro.lanvario.sdk.internal.tool

import android.content.Context
import android.graphics.RectF
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import pro.lanvario.model.proto.DrawUpdate
import pro.lanvario.model.proto.LaserUpdate
import pro.lanvario.sdk.internal.extensions.uiSubscribe
import pro.lanvario.sdk.internal.widget.tool.ToolsAndButtonsView
import kotlin.math.max

internal class ToolDelegate(
    context: Context,
    private val viewModel: ToolViewModel
) {

    private val laserDotHandler = CustomerLaserDotHandler(context)
    private val quickDrawHandler = CustomerQuickDrawHandler(context)
    private val toolsAndButtonsView = ToolsAndButtonsView(context, viewModel)
    private lateinit var toolView: FrameLayout
    private lateinit var imageArea: RectF

    fun initialize(view: FrameLayout, viewport: Size) {
        val imageArea = imageArea(view, viewport)
        // The laser dot is added first, so the quick-draw lines sit above it in the FrameLayout's
        // drawing order.
        laserDotHandler.initialize(view, imageArea)
        quickDrawHandler.initialize(view, imageArea)
        // The tool bar above both; a later initialize keeps the one that is already added.
        if (toolsAndButtonsView.parent == null) {
            toolsAndButtonsView.initialize(view)
        }
        toolView = view
        this.imageArea = imageArea
    }

    /**
     * Where the viewport (the camera image, turned to the view's orientation) lies in the view when
     * it is scaled to cover the view and centred, as the camera image is drawn. Tool coordinates
     * are percentages of this area. A viewport of the view's own size gives the whole view.
     */
    private fun imageArea(view: FrameLayout, viewport: Size): RectF {
        val viewWidth = view.width.toFloat()
        val viewHeight = view.height.toFloat()
        val (imageWidth, imageHeight) = if ((viewHeight > viewWidth) == (viewport.height > viewport.width)) {
            viewport.width.toFloat() to viewport.height.toFloat()
        } else {
            viewport.height.toFloat() to viewport.width.toFloat()
        }
        val scale = max(viewWidth / imageWidth, viewHeight / imageHeight)
        val left = (viewWidth - imageWidth * scale) / 2
        val top = (viewHeight - imageHeight * scale) / 2
        return RectF(left, top, left + imageWidth * scale, top + imageHeight * scale)
    }

    /**
     * Call initialize first; until then the handlers have no view and a zero parent size. Stream
     * errors are only logged.
     */
    fun onResume(lifecycleOwner: LifecycleOwner) {
        viewModel.laserUpdates.uiSubscribe(
            lifecycleOwner,
            { Log.e(TAG, "Error with laser update", it) },
            ::handleLaserUpdate
        )
        viewModel.drawUpdates.uiSubscribe(
            lifecycleOwner,
            { Log.e(TAG, "Error with draw update", it) },
            ::handleDrawUpdate
        )
        toolsAndButtonsView.setupObservations(lifecycleOwner)
        // Sessions with tools take touches on the image as tool input; others leave them to the
        // views below (the AR scene).
        viewModel.buttonsUiState.uiSubscribe(
            lifecycleOwner,
            { Log.e(TAG, "Error with tool buttons update", it) },
            { toolView.setOnTouchListener(if (it.toolButtonVisible) ::handleToolTouch else null) }
        )
    }

    /**
     * Tool coordinates are percentages of the image area, as the other participant's delegate
     * reads them.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun handleToolTouch(view: View, event: MotionEvent): Boolean {
        viewModel.onToolTouchEvent(
            event,
            (event.x - imageArea.left) / imageArea.width() * 100,
            (event.y - imageArea.top) / imageArea.height() * 100
        )
        return true
    }

    private fun handleLaserUpdate(laserUpdate: LaserUpdate) {
        laserDotHandler.handleLaserUpdate(laserUpdate)
    }

    private fun handleDrawUpdate(drawUpdate: DrawUpdate) {
        quickDrawHandler.handleDrawUpdate(drawUpdate)
    }

    companion object {
        private val TAG: String = ToolDelegate::class.java.simpleName
    }
}
