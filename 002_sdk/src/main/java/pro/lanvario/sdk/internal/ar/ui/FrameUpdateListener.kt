/*
 * Forwards each scene frame update to the fragment by running onUpdateFrame in a coroutine.
 */
package pro.lanvario.sdk.internal.ar.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pro.lanvario.ar.sceneform.FrameTime
import pro.lanvario.ar.sceneform.Scene.OnUpdateListener

internal class FrameUpdateListener(private val fragment: ArFragment) : OnUpdateListener {
    override fun onUpdate(frameTime: FrameTime) {
        // lifecycleScope cancels this work once the fragment's lifecycle is destroyed, so late
        // frames do not outlive it.
        fragment.lifecycleScope.launch {
            fragment.onUpdateFrame(frameTime)
        }
    }
}
