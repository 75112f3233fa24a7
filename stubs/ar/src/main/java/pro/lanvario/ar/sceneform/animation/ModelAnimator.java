// Stand-in for Sceneform's ModelAnimator: a ValueAnimator over one model animation (nothing moves).
package pro.lanvario.ar.sceneform.animation;

import android.animation.ValueAnimator;
import pro.lanvario.ar.sceneform.rendering.ModelRenderable;

public class ModelAnimator extends ValueAnimator {
    private final AnimationData animationData;
    private final ModelRenderable renderable;

    public ModelAnimator(AnimationData animationData, ModelRenderable renderable) {
        this.animationData = animationData;
        this.renderable = renderable;
        // This only runs 0 to 1 over the clip's length; unlike Sceneform, the model's pose never
        // changes.
        setFloatValues(0f, 1f);
        setDuration(animationData.getDurationMs());
    }

    public AnimationData getAnimationData() {
        return animationData;
    }

    public ModelRenderable getRenderable() {
        return renderable;
    }
}
