package pro.lanvario.sdk.internal.ar.nodes

import android.view.View

import pro.lanvario.ar.sceneform.Node
import pro.lanvario.ar.sceneform.Scene
import pro.lanvario.ar.sceneform.math.Vector3
import pro.lanvario.ar.sceneform.rendering.ViewSizer

/**
 * interface handles scaling node size depending on distance from WorldSpace camera
 */
internal interface ScaleWithCameraDistanceViewSizer : ViewSizer {
    /**
     * Calculates the size of the view for a renderable being rendered at [node]
     *
     *
     * Returns the zero vector when the view has no width or height.
     *
     * @param scene The scene whose camera the distance is measured from; without one no scaling is applied.
     * @param defaultSize The size based on the node's Renderable. Implementations that transform the returned size
     * can use the height and width to size their view proportionally.
     */
    fun calculateSize(view: View, scene: Scene?, node: Node, defaultSize: Float): Vector3 {
        val aspectRatio = getAspectRatio(view)
        val scale = if (scene != null) {
            val camera = scene.camera
            val cameraPosition = camera.worldPosition
            val nodePosition = node.worldPosition
            calculateScale(cameraPosition, nodePosition) ?: Vector3.one()
        } else {
            Vector3.one()
        }

        // A zero ratio marks an unmeasured view, and returning zero avoids dividing by it.
        // Example: a 200x100 view has ratio 2, so defaultSize 1 at distance 2 gives (2, 1, 0).
        return if (aspectRatio == 0.0f) {
            Vector3.zero()
        } else Vector3(defaultSize * scale.x, defaultSize / aspectRatio * scale.y, 0.0f)
    }

    private fun getAspectRatio(view: View): Float {
        val width = view.width.toFloat()
        val height = view.height.toFloat()
        return if (width != 0.0f && height != 0.0f) width / height else 0.0f
    }

    // Scale equals the camera distance, clamped to the range [0.25, 4]
    private fun calculateScale(cameraPosition: Vector3, nodePosition: Vector3): Vector3? {
        // The camera-to-node distance in world units; swapping the operands would give the same
        // length.
        val distance = Vector3.subtract(cameraPosition, nodePosition)
                .length()

        return when {
            // Example: a distance of 0.1 gives 0.25, 10 gives 4, and 1.5 is kept as 1.5.
            distance <= 0.25f -> Vector3(0.25f, 0.25f, 0.25f)
            distance >= 4.0f -> Vector3(4.0f, 4.0f, 4.0f)
            else -> Vector3(distance, distance, distance)
        }
    }
}
