/*
 * Click listener that ignores the clicked view and calls the fragment's handleExitPressed.
 */
package pro.lanvario.sdk.internal.ui

import android.view.View

private class CallControlFragmentOnViewCreated28(
    private val fragment: CallControlFragment
) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.handleExitPressed()
    }
}
