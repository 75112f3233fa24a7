/*
 * Waits for the first global layout pass in which the observed view has a nonzero measured size.
 * It then reuses the fragment's tool delegate, or creates one, and initializes it with the tool
 * view and this view's size as the viewport. Finally it resumes the delegate and stores it back on
 * the fragment.
 */
package pro.lanvario.sdk.internal.ui

import android.util.Size
import android.view.View
import android.view.ViewTreeObserver
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.tool.ToolDelegate

internal class AfterMeasuredLayoutListener(
    private val view: View,
    private val fragment: Camera2Fragment,
) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Callback to configure the tool viewport after the view has measured its dimensions.
     */
    override fun onGlobalLayout() {
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            // Unregisters itself first so this setup runs only once, even though layout passes
            // keep firing.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            val tooling = fragment.toolDelegate ?: ToolDelegate(
                fragment.requireContext(),
                fragment.toolViewModel,
            )
            tooling.initialize(
                view = fragment.view!!.findViewById(R.id.toolView)!!,
                viewport = Size(
                    view.width,
                    view.height,
                ),
            )
            tooling.onResume(fragment)
            fragment.toolDelegate = tooling
        }
    }
}
