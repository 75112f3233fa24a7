/*
 * Click listener that passes the current UI state's remoteCallStatus, or null while no state is
 * held, to onBackToCallPressed.
 */
package pro.lanvario.sdk.internal.ui

import android.view.View

private class CallControlFragmentOnViewCreated29(
    private val fragment: CallControlFragment,
) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.viewModel.onBackToCallPressed(fragment.currentUiState?.remoteCallStatus)
    }
}
