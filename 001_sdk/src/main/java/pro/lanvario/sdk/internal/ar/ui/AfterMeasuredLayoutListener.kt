package pro.lanvario.sdk.internal.ar.ui

import android.view.ViewTreeObserver
import android.widget.FrameLayout

/**
 * Implementation of an OnGlobalLayoutListener that can be added to a View's layout tree observer.
 * When the view has been measured and positive width and height have been computed it calls an initialize
 * callback on the tool delegate.
 * Listener removes itself from the tree observer after layout is complete
 */
internal class AfterMeasuredLayoutListener(
    private val view: FrameLayout,
    private val fragment: ArFragment
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Layout passes with zero width or height are skipped, and the listener stays registered.
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            // Removed before initializing, so initialize runs once even if later layouts fire.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            fragment.toolDelegate.initialize(view)
        }
    }
}
