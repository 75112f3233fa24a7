/*
 * Logs a failed transform at warning level, not error, naming the Node it was for.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.util.Log
import com.google.ar.sceneform.Node

internal class TransformErrorLogger(private val node: Node) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Log.w(ArFragment.TAG, "Error applying transform for ${node.name}", it)
    }
}
