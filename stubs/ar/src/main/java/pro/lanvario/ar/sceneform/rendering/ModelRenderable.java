// Stand-in for the Sceneform fork's ModelRenderable: a 3D model; builds complete at once.
package pro.lanvario.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;
import java.util.concurrent.CompletableFuture;
import pro.lanvario.ar.sceneform.animation.AnimationData;
import pro.lanvario.ar.sceneform.math.Vector3;

public class ModelRenderable extends Renderable {
    private static final long DEFAULT_ANIMATION_DURATION_MS = 1000L;

    private final Vector3 collisionCenter;
    private final float collisionRadius;

    ModelRenderable(Vector3 collisionCenter, float collisionRadius) {
        this.collisionCenter = new Vector3(collisionCenter);
        this.collisionRadius = collisionRadius;
    }

    public static Builder builder() {
        return new Builder();
    }

    public AnimationData getAnimationData(int index) {
        // Any index gives a made-up 1000 ms clip here, where Sceneform returns the model's own
        // clip and fails on an index the model lacks.
        return new AnimationData("animation" + index, DEFAULT_ANIMATION_DURATION_MS);
    }

    @Override
    public Vector3 getCollisionCenter() {
        return new Vector3(collisionCenter);
    }

    @Override
    public float getCollisionRadius() {
        return collisionRadius;
    }

    public static final class Builder {
        private Object source;

        Builder() {
        }

        public Builder setSource(Context context, int resourceId) {
            source = resourceId;
            return this;
        }

        public Builder setSource(Context context, Uri sourceUri) {
            source = sourceUri;
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> result = new CompletableFuture<>();
            if (source == null) {
                result.completeExceptionally(new IllegalStateException("ModelRenderable must have a source."));
            } else {
                // The source is never loaded, so a bad source still builds and every model is a
                // 0.1 sphere at the origin, where Sceneform fails the future on a load error.
                result.complete(new ModelRenderable(Vector3.zero(), 0.1f));
            }
            return result;
        }
    }
}
