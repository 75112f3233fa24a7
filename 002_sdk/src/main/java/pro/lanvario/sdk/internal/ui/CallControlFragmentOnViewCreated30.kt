/*
 * Click listener that ignores the clicked view and calls the view model's onSwitchCameraPressed.
 */
package pro.lanvario.sdk.internal.ui

import android.view.View

private class CallControlFragmentOnViewCreated30(
    private val fragment: CallControlFragment,
) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.viewModel.onSwitchCameraPressed()
    }
}
