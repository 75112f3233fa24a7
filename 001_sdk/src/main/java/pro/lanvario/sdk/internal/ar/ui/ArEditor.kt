/*
 * Lets the user grab the named node at the centre of the AR view with a hold button and then scale
 * or rotate it by dragging. Pressing the button hit-tests a ray through the screen centre and
 * picks the first suitable node below a registered container. It then reparents that node to the
 * camera, keeping its world pose, so it stays fixed relative to the camera while held. Move events
 * pick rotation or scaling from the dominant drag axis, and releasing puts the node back under its
 * original parent. The controls stay hidden until prepareContainer is called, and all gesture
 * state lives in heldNode from press to release.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.annotation.SuppressLint
import android.os.Build
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.annotation.RequiresApi
import pro.lanvario.ar.sceneform.Node
import pro.lanvario.ar.sceneform.math.Quaternion
import pro.lanvario.ar.sceneform.math.Vector3
import pro.lanvario.ar.sceneform.rendering.Color
import pro.lanvario.ar.sceneform.rendering.Material
import pro.lanvario.ar.sceneform.rendering.MaterialFactory
import pro.lanvario.ar.sceneform.rendering.ShapeFactory
import kotlin.math.abs
import kotlin.math.pow
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.model.ElementId

/**
 * Utility layer (based on sceneform) allowing looser real-time modification of the AR world:
 * the node in the center of the view can be held, moved, rotated and scaled.
 */
@RequiresApi(Build.VERSION_CODES.N)
@SuppressLint("ClickableViewAccessibility")
class ArEditor(
    private val arFragment: ArFragment,
    private val holdButton: Button,
    private val reticle: ImageView,
) {
    /**
     * Records which node is held, its element id and the parent it must return to, plus the
     * mutable state of the current drag.
     */
    private data class HeldNode(
        val elementId: ElementId,
        val node: Node,
        val parent: Node
    ) {
        /**
         * At most one of these two flags becomes true per hold, because handleMoveEvent never
         * calls the other handler once one is set. Neither is ever reset, since a new HeldNode is
         * made on each press.
         */
        var scaling: Boolean = false
        var rotating: Boolean = false
        /**
         * startY and startX are the raw press position. offsetY is the vertical displacement at
         * the moment scaling switched on, subtracted so the scale starts at exactly 1.
         */
        var startY: Float? = null
        var offsetY: Float? = null
        var startX: Float? = null
        /**
         * Last raw position seen while rotating; rotation steps are judged against it, not against
         * the press point.
         */
        var prevY: Float? = null
        var prevX: Float? = null
        /**
         * World scale at grab time; every scale update multiplies this value rather than the
         * current one, so scaling does not compound.
         */
        var startScale: Vector3? = null
    }

    /**
     * Names of container nodes; the hit test stops climbing the node hierarchy at these.
     */
    private val containerNodeNames = mutableSetOf<String>()

    /**
     * Null whenever nothing is held; the move and release paths return early in that case.
     */
    private var heldNode: HeldNode? = null

    init {
        reticle.visibility = View.GONE
        holdButton.visibility = View.GONE

        // Returning true on ACTION_DOWN lets the button keep receiving the MOVE and UP events of
        // the same gesture.
        holdButton.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startHoldingNode(event)
                    true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    stopHoldingNode()
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    handleMoveEvent(event)
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Shows the controls and adds the container's name to the stop set; calling it again with the
     * same name adds nothing.
     */
    fun prepareContainer(container: Node) {
        reticle.visibility = View.VISIBLE
        holdButton.visibility = View.VISIBLE
        containerNodeNames.add(container.name)
    }

    /**
     * Asynchronous: the red sphere, radius 0.02 and centred on the node's origin, is attached only
     * when the material future completes.
     */
    fun renderFocalPoint(node: Node) {
        MaterialFactory.makeOpaqueWithColor(
            arFragment.requireContext(),
            Color(android.graphics.Color.RED)
        )
            .thenAccept { material: Material ->
                node.renderable = ShapeFactory.makeSphere(
                    0.02f,
                    Vector3(0.0f, 0.0f, 0.0f),
                    material
                )
            }
    }

    private fun startHoldingNode(event: MotionEvent) {
        // Nothing is held if the fragment has no view or no suitable node is found.
        val frame = arFragment.view ?: return

        val camera = arFragment.arSceneView.scene.camera

        // For each hit, in the order hitTestAll returns them, this walks the node and its
        // ancestors, stopping before any container. The first node whose name is non-empty and not
        // the default name is taken. Without a container in the chain, the walk goes up to the
        // root.
        val frameCenter =
            arFragment.arSceneView.scene.hitTestAll(
                camera.screenPointToRay(
                    frame.width / 2.0f,
                    frame.height / 2.0f
                )
            )
                .asSequence()
                .flatMap { generateSequence(it.node) { it.parent }.takeWhile { it.name !in containerNodeNames } }
                .firstOrNull { it.name.isNotEmpty() && it.name != SCENEFORM_DEFAULT_NODE_NAME }
                ?: return

        // A node without a parent is not held, since release needs somewhere to put it back;
        // heldNode is only set after this check.
        val parent = frameCenter.parent ?: return
        val elementId = ElementId(frameCenter.name)
        Log.i(TAG, "Holding node: ${elementId.value}")

        with(HeldNode(elementId, frameCenter, parent)) {
            heldNode = this
            startY = event.rawY
            prevY = event.rawY
            startX = event.rawX
            prevX = event.rawX
            startScale = frameCenter.worldScale
        }

        // The world pose is captured before addChild so it can be reapplied under the camera.
        val heldWorldLocation = frameCenter.worldPosition
        val heldWorldRotation = frameCenter.worldRotation
        val heldWorldScale = frameCenter.worldScale

        // We will pretend it's "on the camera"; this allows us to edit the
        // node independently from its relative position to other objects,
        // especially its parents.
        camera.addChild(frameCenter)

        // Keep the node in the same place in the world after reparenting.
        frameCenter.worldPosition = heldWorldLocation
        frameCenter.worldRotation = heldWorldRotation
        frameCenter.worldScale = heldWorldScale

        printInitialNodeLocation(frameCenter)

        holdButton.text = arFragment.getString(R.string.hold_button_release_text)
        // The reticle is hidden while holding and shown again on release.
        reticle.visibility = View.GONE
    }

    /**
     * Runs after reparenting, so the logged local values are relative to the camera.
     */
    private fun printInitialNodeLocation(node: Node) {
        val msg = mutableListOf("----------- Initial Node Position: ${node.name} --------------")
        msg.addAll(createLocationStrings(node))

        Log.v(TAG, " \n${msg.joinToString("\n")}")
    }

    /**
     * Both deltas are measured from the press point. When their absolute values are equal, neither
     * handler runs. Example: dx=50, dy=10 takes the rotate path, which still waits for its own
     * threshold.
     */
    private fun handleMoveEvent(event: MotionEvent) {
        val held = heldNode ?: return
        val startX = held.startX ?: return
        val startY = held.startY ?: return
        val handCameraRelativeX = (startX - event.rawX)
        val handCameraRelativeY = (startY - event.rawY)

        // Prioritize any current actions, all are mutually exclusive
        if (held.rotating || (!held.scaling && abs(handCameraRelativeY) < abs(handCameraRelativeX))) {
            rotateHeldNode(event)
        } else if (held.scaling || abs(handCameraRelativeY) > abs(handCameraRelativeX)) {
            scaleHoldingNode(event)
        }

    }

    /**
     * Positive displacement means the finger moved up, since rawY shrinks upward.
     */
    private fun scaleHoldingNode(event: MotionEvent) {
        val frame = arFragment.view ?: return
        val frameHeight = frame.height.toFloat()
        val held = heldNode ?: return

        val initTouchY = held.startY ?: return
        val initScaleVector = held.startScale ?: return

        val screenCenterRelativeTouchY = initTouchY - event.rawY
        // Example: a 2000 px tall view needs more than 150 px of vertical travel before scaling
        // starts.
        val sensitivityHeight =
            frameHeight * SCENEFORM_ACTIVATE_HOLDING_PX_FROM_CENTER_SCALE_FRACTION

        // This determines if we have started scaling yet, or whether we're just wiggling a little without intending it
        if (!held.scaling && abs(screenCenterRelativeTouchY) > sensitivityHeight) {
            held.scaling = true
            held.offsetY = screenCenterRelativeTouchY
            holdButton.text = "Release (Scale)"
        }

        if (held.scaling) {
            // Example: with height 2000, a drag 400 px beyond offsetY gives 2·(0.2+0.5)=1.4,
            // squared 1.96. At offsetY it gives 1, leaving the scale unchanged.
            val screenScale =
                2.0 * (((screenCenterRelativeTouchY - held.offsetY!!) / frameHeight) + 0.5)
            val newScale = screenScale.pow(2).toFloat()

            // The same factor is applied to all three axes of the grab-time scale.
            held.node.worldScale = Vector3(
                initScaleVector.x * newScale,
                initScaleVector.y * newScale,
                initScaleVector.z * newScale
            )
        }
    }

    /**
     * Each qualifying move event adds one fixed step on top of the current world rotation, so the
     * total turn depends on the number of events, not the distance dragged.
     */
    private fun rotateHeldNode(event: MotionEvent) {
        val frame = arFragment.view ?: return
        val frameWidth = frame.width.toFloat()
        val frameHeight = arFragment.view?.height?.toFloat() ?: return
        val held = heldNode ?: return

        val initTouchX = held.startX ?: return
        val prevTouchX = held.prevX ?: return
        val prevTouchY = held.prevY ?: return

        val curTouchX = event.rawX

        val screenCenterRelativeTouchX = initTouchX - curTouchX
        val targetRotation = held.node.worldRotation

        val sensitivityWidth =
            frameWidth * SCENEFORM_ACTIVATE_HOLDING_PX_FROM_CENTER_ROTATE_FRACTION

        // These are per-event thresholds measured from the previous event: 0.7% of the width
        // horizontally, 0.4% of the height vertically.
        val xSensitiveMovement = abs(prevTouchX - event.rawX) > frameWidth * 0.007
        val ySensitiveMovement = abs(prevTouchY - event.rawY) > frameHeight * 0.004

        // Same as the scaling conditions, for the same reason
        if (!held.rotating && (abs(screenCenterRelativeTouchX) > sensitivityWidth)) {
            held.rotating = true
            holdButton.text = "Release (Rotate)"
        }

        // ONE axis at a time
        if (held.rotating) {
            val screenCompassY = Vector3(0.0f, 1.0f, 0.0f)
            val screenCompassX = Vector3(1.0f, 0.0f, 0.0f)
            val rotationIncrement = 4.0f

            // Horizontal movement is checked first, so rotation about the X axis only happens when
            // the horizontal step is under its threshold. Each step is multiplied on the right of
            // the current world rotation.
            if (prevTouchX > event.rawX && xSensitiveMovement) {
                val yRotation =
                    Quaternion(screenCompassY, -rotationIncrement)
                held.node.worldRotation = Quaternion.multiply(targetRotation, yRotation)
            } else if (prevTouchX < event.rawX && xSensitiveMovement) {
                val yRotation =
                    Quaternion(screenCompassY, rotationIncrement)
                held.node.worldRotation = Quaternion.multiply(targetRotation, yRotation)
            } else if (prevTouchY > event.rawY && ySensitiveMovement) {
                val yRotation =
                    Quaternion(screenCompassX, -rotationIncrement)
                held.node.worldRotation = Quaternion.multiply(targetRotation, yRotation)
            } else if (prevTouchY < event.rawY && ySensitiveMovement) {
                val yRotation =
                    Quaternion(screenCompassX, rotationIncrement)
                held.node.worldRotation = Quaternion.multiply(targetRotation, yRotation)
            }

            // The previous position updates on every rotating event, even one that applied no
            // step, so very slow drags never cross the per-event threshold.
            held.prevX = event.rawX
            held.prevY = event.rawY
        }
    }

    /**
     * Does nothing if no node is held.
     */
    private fun stopHoldingNode() {
        val held = heldNode ?: return

        // Destructured in constructor order: element id, node, original parent.
        val (elementId, _node, parentNode) = held

        // For the offset node, we set the parent to the new location and
        // orientation, then reset the node to identity relative to its parent.
        val isOffsetNode = elementId.value == "__offset__"

        // The world pose is read while the node is still under the camera, before moving it back.
        _node.apply {
            val newWorldRotation = worldRotation
            val newWorldPosition = worldPosition
            val newWorldScale = worldScale

            parentNode.addChild(this)

            // The offset node's pose moves onto its parent. The parent's scale is doubled and the
            // node's local scale is set to 0.5, so for uniform scales the node's world scale is
            // unchanged: captured 1.2 gives parent 2.4 × 0.5 = 1.2.
            if (isOffsetNode) {
                parentNode.worldPosition = newWorldPosition
                parentNode.worldRotation = newWorldRotation
                parentNode.worldScale = newWorldScale.scaled(2f)

                localPosition = Vector3.zero()
                localRotation = Quaternion.identity()
                localScale = Vector3.one().scaled(0.5f)
            } else {
                // Other nodes keep the world pose they had when released, now expressed under
                // their original parent.
                worldPosition = newWorldPosition
                worldRotation = newWorldRotation
                worldScale = newWorldScale
            }
        }

        heldNode = null

        holdButton.text = arFragment.getString(R.string.hold_button_text)
        reticle.visibility = View.VISIBLE
        printNewLocation(_node)
    }

    /**
     * Logged after reparenting, so the values are relative to the original parent; the offset node
     * shows zero position, identity rotation and scale 0.5.
     */
    private fun printNewLocation(node: Node) {
        val msg = mutableListOf("----------- Updated Node: ${node.name} --------------")
        msg.addAll(createLocationStrings(node))

        Log.i(TAG, " \n${msg.joinToString("\n")}")
    }

    /**
     * Builds JSON-like lines from the local transform; only the x component of the scale is
     * included.
     */
    private fun createLocationStrings(node: Node): List<String> {
        val rotation = node.localRotation
        val location = node.localPosition
        return listOf(
            "\t\"position\": [${location.x}, ${location.y}, ${location.z}],",
            "\t\"rotation\": [${rotation.x}, ${rotation.y}, ${rotation.z}, ${rotation.w}],",
            "\t\"scale\": [${node.localScale.x}]",
            "-----------------------------------------------"
        )
    }

    companion object {
        private val TAG = ArEditor::class.java.simpleName!!

        /**
         * Fraction of the view height the touch must move vertically from its
         * start before scaling starts (so it can't be done accidentally.)
         */
        private const val SCENEFORM_ACTIVATE_HOLDING_PX_FROM_CENTER_SCALE_FRACTION = 0.075f

        /**
         * Fraction of the view width the touch must move horizontally from its
         * start before rotation "kicks in"
         */
        private const val SCENEFORM_ACTIVATE_HOLDING_PX_FROM_CENTER_ROTATE_FRACTION = 0.4f

        /**
         * Nodes carrying this name are skipped by the hit-test search, so only explicitly named
         * nodes can be held.
         */
        private const val SCENEFORM_DEFAULT_NODE_NAME = "Node"
    }
}
