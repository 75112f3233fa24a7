/*
 * Click listener that toggles the call UI from the MotionLayout's current state: in pill_expanded
 * it asks the view model to hide the UI, and in any other state it asks to show it.
 */
package pro.lanvario.sdk.internal.ui

import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import pro.lanvario.sdk.R

private class CallControlFragmentOnViewCreatedExpandClickListener(
    private val fragment: CallControlFragment,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Only valid while the fragment has a view, since a null view throws here.
        val motionLayout = fragment.view!!.findViewById<MotionLayout>(R.id.motionCallControlContainer)

        if (motionLayout.currentState != R.id.pill_expanded) {
            fragment.viewModel.onShowCallUi(show = true)
        } else {
            fragment.viewModel.onShowCallUi(show = false)
        }
    }
}
