/*
 * Serves as the snackbar's allow action. It reaches the fragment through the parent listener to
 * turn the camera on and then calls onShowCallUi(false).
 */
package pro.lanvario.sdk.internal.ui

import android.view.View
import android.widget.ImageButton
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.widget.CallControlToggle

internal class AllowCameraClickListener(private val parent: BackToCallClickListener) :
    View.OnClickListener {
    override fun onClick(it: View) {
        // Once the button is activated, later back-to-call clicks skip the snackbar.
        parent.fragment.requireView().findViewById<ImageButton>(R.id.backToCallButton)
            .apply { isActivated = true }
        parent.fragment.requireView().findViewById<CallControlToggle>(R.id.cameraButton)
            .setChecked(true)
        parent.fragment.viewModel.updateCameraStatus(true)

        parent.fragment.viewModel.onShowCallUi(false)
    }
}
