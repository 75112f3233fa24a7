/*
 * Sceneform update listener that forwards each FrameTime to fragment.onUpdateFrame, once per scene
 * update.
 */
package pro.lanvario.sdk.internal.ar.ui

import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Scene

internal class SceneUpdateListener(private val fragment: ArFragment) : Scene.OnUpdateListener {
    override fun onUpdate(it: FrameTime) {
        fragment.onUpdateFrame(it)
    }
}
