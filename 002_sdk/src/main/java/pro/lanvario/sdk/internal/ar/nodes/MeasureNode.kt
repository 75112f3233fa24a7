/*
 * Draws a measurement in the AR scene: a sphere at this node's origin and, when a second point is
 * given, a second sphere, a bar joining the two and, after a delay, a billboard label with the
 * distance. Each presentation from the stream replaces everything drawn for the previous one.
 * applyPresentation removes the tracked children, bumps a generation counter and cancels any
 * pending label. Materials arrive asynchronously, so each callback compares the generation it
 * captured and drops results that belong to a superseded presentation.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import io.reactivex.Observable
import pro.lanvario.ar.sceneform.Node
import pro.lanvario.ar.sceneform.math.Quaternion
import pro.lanvario.ar.sceneform.math.Vector3
import pro.lanvario.ar.sceneform.rendering.Color
import pro.lanvario.ar.sceneform.rendering.MaterialFactory
import pro.lanvario.ar.sceneform.rendering.ShapeFactory
import pro.lanvario.ar.sceneform.rendering.ViewRenderable
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.model.proto.Measure
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.extensions.delaySubscription
import pro.lanvario.sdk.internal.logging.LanvarioLog

@RequiresApi(Build.VERSION_CODES.N)
class MeasureNode(
        private val measureItem: Measure.Item,
        private val presentations: Observable<MeasureNode.Presentation>
) : BaseNode<ViewRenderable>() {

    companion object {
        val TAG: String = MeasureNode::class.java.simpleName

        private const val MEASUREMENT_ENDPOINT_SPHERE_RADIUS_METERS = 0.012f
        private const val MEASUREMENT_BAR_CYLINDER_RADIUS_METERS = 0.006f
        private const val MEASUREMENT_LABEL_DRAW_DELAY_MS = 500L
    }

    /**
     * Every child added for the current presentation, kept so the next presentation can remove
     * exactly these nodes.
     */
    private val childNodes = mutableListOf<Node>()

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the node, which is
     * where the delayed label will run.
     */
    private val labelHandler = Handler()
    // Pending label draw, cancelled when a newer presentation arrives
    private var labelRunnable: Runnable? = null
    // Counts presentations so geometry built for an older one is not attached
    private var presentationGeneration = 0

    override fun onActivate() {
        super.onActivate()

        // The presentation stream is held back by the delaySubscription extension using this
        // node's renderable, then applied on the UI path with errors only logged.
        val nodePresentationObservable =
                presentations.delaySubscription(renderable)
        nodePresentationObservable.uiSubscribe(
                this,
                { LanvarioLog.logError(TAG, "Error applying presentation", it) },
                { presentation -> applyPresentation(presentation) })
    }

    private fun applyPresentation(presentation: Presentation) {
        // Children are detached before the list is cleared; clearing first would leave the old
        // spheres, bar and label in the scene.
        childNodes.forEach { removeChild(it) }
        childNodes.clear()
        // Bumping the counter turns every material callback still in flight from an earlier call
        // into a no-op.
        presentationGeneration++
        labelRunnable?.let { labelHandler.removeCallbacks(it) }
        labelRunnable = null

        // The first endpoint is always this node's own origin, and the second point is taken in
        // the same local space.
        val vertex1Position = Vector3.zero()
        addVertex(vertex1Position)
        presentation.vertex2Position?.let {
            val vertex2Position = Vector3(it.x, it.y, it.z)
            addVertex(vertex2Position)
            connectVertices(vertex1Position, vertex2Position)
            val runnable = Runnable {
                // Distance is measured in local space, e.g. a second point at (0.3, 0.4, 0) gives
                // 0.5 m, shown as "50 cm" in centimetres.
                val distance = Vector3.subtract(vertex1Position, vertex2Position).length()
                val labelText = MeasureUtil.measureDisplayString(distance, presentation.units)
                addLabel(labelText, midpoint(vertex1Position, vertex2Position))
                labelRunnable = null // clean up reference
            }
            labelHandler.postDelayed(runnable, MEASUREMENT_LABEL_DRAW_DELAY_MS)
            labelRunnable = runnable
        }
    }

    private fun addVertex(point: Vector3) {
        // Captured now and compared when the material is ready, because a newer presentation may
        // have replaced this one by then.
        val generation = presentationGeneration
        MaterialFactory.makeOpaqueWithColor(
                        context,
                        Color(ContextCompat.getColor(context, R.color.lanvario_blue))
                ).thenAccept { material ->
                    if (generation != presentationGeneration) return@thenAccept
                    // Sets the material's reflectance parameter to zero.
                    material.setFloat("reflectance", 0.0f)
                    val node =
                            Node().apply {
                                localScale = Vector3.one()
                                // The node stays at the local origin with unit scale, and the
                                // sphere's centre is offset to the point, so it sits at that point
                                // in this node's space.
                                renderable =
                                        ShapeFactory.makeSphere(
                                                MEASUREMENT_ENDPOINT_SPHERE_RADIUS_METERS,
                                                Vector3(point.x, point.y, point.z),
                                                material
                                        )
                            }
                    childNodes.add(node)
                    addChild(node)
                }
    }

    private fun connectVertices(point1: Vector3, point2: Vector3) {
        // worldPosition is added to both points, so it cancels in the subtraction and
        // differenceVector equals point1 minus point2.
        val worldPoint1 = Vector3.add(worldPosition, point1)
        val worldPoint2 = Vector3.add(worldPosition, point2)
        val differenceVector = Vector3.subtract(worldPoint1, worldPoint2)
        // The rotation aims along the vector between the endpoints, with up as the reference
        // direction.
        val rotation = Quaternion.lookRotation(differenceVector, Vector3.up())
        val generation = presentationGeneration

        MaterialFactory.makeOpaqueWithColor(
                        context,
                        Color(ContextCompat.getColor(context, R.color.lanvario_blue))
                ).thenAccept { material ->
                    if (generation != presentationGeneration) return@thenAccept
                    material.setFloat("reflectance", 0.0f)
                    val outerNode =
                            Node().apply {
                                // The outer node sits at the midpoint, e.g. points 0 and (0, 0,
                                // -0.5) put it at (0, 0, -0.25), and the bar's length of 0.5
                                // covers both ends.
                                localPosition = midpoint(point1, point2)
                                localRotation = rotation
                                val innerNode =
                                        Node().apply {
                                            // The inner 90° turn about the right axis lays the
                                            // cylinder's long axis along the direction the outer
                                            // node's rotation aimed.
                                            localRotation = Quaternion.axisAngle(Vector3.right(), 90f)
                                            renderable =
                                                    ShapeFactory.makeCylinder(
                                                            MEASUREMENT_BAR_CYLINDER_RADIUS_METERS,
                                                            differenceVector.length(),
                                                            Vector3.zero(),
                                                            material
                                                    )
                                        }
                                addChild(innerNode)
                            }
                    childNodes.add(outerNode)
                    addChild(outerNode)
                }
    }

    private fun midpoint(point1: Vector3, point2: Vector3) =
            Vector3.add(point1, point2).scaled(0.5f)

    /**
     * The label is tracked in childNodes, so the next presentation removes it along with the
     * geometry.
     */
    internal fun addLabel(initialLabel: String, position: Vector3) {
        val labelNode = LabelTextNode(initialLabel).apply { this.localPosition = position }
        // Billboarding keeps the label turned toward the camera.
        labelNode.billboard = true
        childNodes.add(labelNode)
        addChild(labelNode)
    }

    /**
     * A null vertex2Position draws only the origin sphere, with no bar and no label.
     */
    class Presentation(
            transform: Transform,
            val vertex2Position: Point?,
            val units: Measure.Presentation.Units
    ) : NodePresentation(transform)
}
