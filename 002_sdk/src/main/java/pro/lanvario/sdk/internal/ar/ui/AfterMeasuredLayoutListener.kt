/*
 * Waits until the watched view has a nonzero measured size, then sets up the fragment's tool
 * delegate once. It reuses the fragment's delegate or creates one, sizes it to the camera image
 * and resumes it.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.tool.ToolDelegate

class AfterMeasuredLayoutListener(private val view: View, private val fragment: ArFragment) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Layout passes with zero width or height are skipped, and the listener stays registered
        // for the next pass.
        if (!(view.measuredWidth > 0 && view.measuredHeight > 0)) {
            return
        }
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)

        // The listener is already removed here, so a missing session ends this setup with no
        // retry.
        val session = fragment.arSceneView.session ?: return
        val toolDelegate = fragment.toolDelegate ?: ToolDelegate(fragment.requireContext(), fragment.toolViewModel)
        val toolLayout = fragment.view!!.findViewById<FrameLayout>(R.id.toolView)!!
        val cameraConfig = session.cameraConfig
        toolDelegate.initialize(toolLayout, cameraConfig.imageSize)
        toolDelegate.onResume(fragment)
        fragment.toolDelegate = toolDelegate
    }
}
