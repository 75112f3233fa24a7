/*
 * Callback for the Sceneform support check that shows a long toast only when support is false;
 * true does nothing.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.content.Context
import android.widget.Toast
import pro.lanvario.sdk.R

class SceneformSupportToast(private val context: Context) : (Boolean) -> Unit {
    override fun invoke(supported: Boolean) {
        if (!supported) {
            Toast.makeText(context, R.string.sceneform_not_supported, Toast.LENGTH_LONG).show()
        }
    }
}
