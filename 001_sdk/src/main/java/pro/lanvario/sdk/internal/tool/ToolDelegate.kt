package pro.lanvario.sdk.internal.tool

import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import pro.lanvario.model.proto.DrawUpdate
import pro.lanvario.model.proto.LaserUpdate
import pro.lanvario.sdk.internal.extensions.uiSubscribe

class ToolDelegate(
    context: Context,
    private val viewModel: ToolViewModel
) {

    private val laserDotHandler = CustomerLaserDotHandler(context)
    private val quickDrawHandler = CustomerQuickDrawHandler(context)

    fun initialize(parentLayout: FrameLayout) {
        // The laser dot is added first, so the quick-draw lines sit above it in the FrameLayout's
        // drawing order.
        laserDotHandler.initialize(parentLayout)
        quickDrawHandler.initialize(parentLayout)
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
