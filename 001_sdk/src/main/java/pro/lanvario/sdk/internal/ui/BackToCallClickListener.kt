/*
 * Handles back-to-call clicks. While the button is not activated, it shows a long snackbar on the
 * given view whose allow action is an AllowCameraClickListener; once the button is activated, it
 * just calls onShowCallUi(false).
 */
package pro.lanvario.sdk.internal.ui

import android.view.View
import android.widget.ImageButton
import com.google.android.material.snackbar.Snackbar
import pro.lanvario.sdk.R

internal class BackToCallClickListener(
    val fragment: CallControlFragment,
    private val view: View
) :
    View.OnClickListener {
    override fun onClick(it: View) {
        val button = fragment.requireView().findViewById<ImageButton>(R.id.backToCallButton)
        if (!button.isActivated) {
            Snackbar.make(
                view,
                fragment.getString(R.string.snackbar_disabled_text),
                Snackbar.LENGTH_LONG
            )
                .setAction(fragment.getString(R.string.snackbar_allow), AllowCameraClickListener(this))
                .show()
        } else {
            fragment.viewModel.onShowCallUi(false)
        }
    }
}
