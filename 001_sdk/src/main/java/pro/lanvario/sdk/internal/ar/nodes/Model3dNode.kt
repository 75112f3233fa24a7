/*
 * Shows a 3D model and plays its animations as presentations arrive. Once the renderable loads,
 * each presentation is paired with it and applied on the main thread. The node keeps one current
 * animator and cancels it before starting the next.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import com.google.ar.sceneform.animation.ModelAnimator
import com.google.ar.sceneform.rendering.ModelRenderable
import io.reactivex.Observable
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.model.proto.Model3d

@RequiresApi(Build.VERSION_CODES.N)
class Model3dNode(
    model3dItem: Model3d.Item,
    private val presentations: Observable<Presentation>
) : ModelRenderableNode(model3dItem.file) {

    companion object {
        internal val TAG: String = Model3dNode::class.java.simpleName
    }

    /**
     * Carries the animation settings alongside the transform handed to NodePresentation.
     */
    class Presentation(transform: Transform, val animation: Model3d.Animation) :
        NodePresentation(transform)

    /**
     * Kept so that a later presentation can cancel the running animation. A presentation that
     * starts nothing leaves the running animation playing.
     */
    private var currentAnimator: ModelAnimator? = null

    override fun onActivate() {
        super.onActivate()

        // An empty renderable means no presentation is ever applied, and a load error only reaches
        // the log.
        renderable.flatMapObservable { rls -> presentations.map { rls to it } }
            .uiSubscribe(
                this,
                onError = { Log.e(TAG, "Error applying presentation", it) },
                onNext = { (rl, presentation) -> applyPresentation(rl, presentation) }
            )
    }

    private fun applyPresentation(renderable: ModelRenderable, presentation: Presentation) {
        val animation = presentation.animation
        // A runCount of 0 or autoStart off skips the presentation entirely and leaves any running
        // animator untouched.
        if (animation.autoStart && animation.runCount != 0) {
            currentAnimator?.cancel()
            val data = renderable.getAnimationData(animation.animationIndex)
            val modelAnimator = ModelAnimator(data, renderable)
            currentAnimator = modelAnimator

            // runCount is the total number of runs, while the animator's repeat count
            // excludes the first run, so a positive runCount is reduced by one
            val count = if (animation.runCount > 0) animation.runCount - 1 else animation.runCount

            // For example, runCount 3 gives a repeat count of 2, so three runs in total. Negative
            // values pass through unchanged.
            modelAnimator.repeatCount = count
            modelAnimator.startDelay = animation.delayMs.toLong()
            modelAnimator.duration = animation.durationMs.toLong()

            modelAnimator.start()
        }
    }
}
