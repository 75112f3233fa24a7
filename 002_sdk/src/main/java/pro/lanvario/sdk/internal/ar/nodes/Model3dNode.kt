/*
 * Plays one of a 3D model's animations each time a presentation arrives. onActivate waits for the
 * node's renderable through flatMapObservable and pairs it with every later presentation.
 * applyPresentation then builds a ModelAnimator from the requested animation data and starts it.
 * Before a new animator starts, the one it replaces is cancelled, so animators started by this
 * node never overlap.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.os.Build
import androidx.annotation.RequiresApi
import io.reactivex.Observable
import pro.lanvario.ar.sceneform.animation.ModelAnimator
import pro.lanvario.ar.sceneform.rendering.ModelRenderable
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.model.proto.Model3d
import pro.lanvario.model.proto.Model3d.Animation
import pro.lanvario.sdk.internal.logging.LanvarioLog

@RequiresApi(Build.VERSION_CODES.N)
class Model3dNode(
        model3dItem: Model3d.Item,
        private val presentations: Observable<Model3dNode.Presentation>
) : ModelRenderableNode(model3dItem.file) {

    companion object {
        val TAG: String = Model3dNode::class.java.simpleName
    }

    /**
     * Kept so that the next presentation that starts an animation can cancel this one.
     */
    private var currentAnimator: ModelAnimator? = null

    override fun onActivate() {
        super.onActivate()

        val nodePresentationObservable =
                renderable.flatMapObservable { renderable ->
                    presentations.map {
                        renderable to it
                    }
                }
        nodePresentationObservable.uiSubscribe(
                this,
                { LanvarioLog.logError(TAG, "Error applying presentation", it) },
                { (renderable, presentation) -> applyPresentation(renderable, presentation) })
    }

    private fun applyPresentation(
        renderable: ModelRenderable,
        presentation: Presentation
    ) {
        val animation = presentation.animation
        // When autoStart is false or runCount is 0, nothing changes and any animation already
        // running keeps playing.
        if (animation.autoStart && animation.runCount != 0) {
            currentAnimator?.cancel()
            // animationIndex selects which of the model's animations to play.
            val data = renderable.getAnimationData(animation.animationIndex)
            val modelAnimator = ModelAnimator(data, renderable)
            currentAnimator = modelAnimator

            // runCount is the total number of runs, while the animator's repeat count
            // excludes the first run, so a positive runCount is reduced by one
            val count = if (animation.runCount > 0) animation.runCount - 1 else animation.runCount

            // For example, a runCount of 3 becomes a repeat count of 2, giving three plays. A
            // negative runCount is passed through unchanged.
            modelAnimator.repeatCount = count
            // Delay and duration come from millisecond integers and are widened to Long for the
            // animator.
            modelAnimator.startDelay = animation.delayMs.toLong()
            modelAnimator.duration = animation.durationMs.toLong()

            modelAnimator.start()
        }
    }

    class Presentation(transform: Transform, val animation: Animation) :
            NodePresentation(transform)
}
