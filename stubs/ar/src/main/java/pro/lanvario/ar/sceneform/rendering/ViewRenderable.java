// Stand-in for the Sceneform fork's ViewRenderable: an Android view placed in the scene; builds complete at once.
package pro.lanvario.ar.sceneform.rendering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import java.util.concurrent.CompletableFuture;
import pro.lanvario.ar.sceneform.math.Vector3;

/** The view is inflated and laid out off screen, at its natural size. */
public class ViewRenderable extends Renderable {
    private static final float DP_PER_METER = 250f;
    private static final float MIN_COLLISION_RADIUS = 0.05f;

    public enum HorizontalAlignment {
        LEFT,
        CENTER,
        RIGHT
    }

    public enum VerticalAlignment {
        BOTTOM,
        CENTER,
        TOP
    }

    private final View view;
    private ViewSizer sizer = new DpToMetersSizer();
    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.CENTER;
    private VerticalAlignment verticalAlignment = VerticalAlignment.BOTTOM;

    ViewRenderable(View view) {
        this.view = view;
    }

    public static Builder builder() {
        return new Builder();
    }

    public View getView() {
        return view;
    }

    public ViewSizer getSizer() {
        return sizer;
    }

    public void setSizer(ViewSizer sizer) {
        this.sizer = sizer;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    @Override
    public Vector3 getCollisionCenter() {
        Vector3 size = size();
        float x = horizontalAlignment == HorizontalAlignment.LEFT ? size.x / 2f
                : horizontalAlignment == HorizontalAlignment.RIGHT ? -size.x / 2f : 0f;
        float y = verticalAlignment == VerticalAlignment.BOTTOM ? size.y / 2f
                : verticalAlignment == VerticalAlignment.TOP ? -size.y / 2f : 0f;
        return new Vector3(x, y, 0f);
    }

    @Override
    public float getCollisionRadius() {
        Vector3 size = size();
        // Sceneform gives a view a flat box collider sized to the view, but this is a sphere of
        // half the longer side, at least 0.05, so a 0.4 by 0.1 m view gets radius 0.2 and is also
        // hit well above and below its edges.
        return Math.max(Math.max(size.x, size.y) / 2f, MIN_COLLISION_RADIUS);
    }

    private Vector3 size() {
        layOut(view);
        return sizer.getSize(view);
    }

    /** Measures the detached view at its natural size, as a window would. */
    static void layOut(View view) {
        if (view.isLayoutRequested() || view.getWidth() == 0) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(unspecified, unspecified);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }

    /** The default sizer: 250 dp per meter. */
    private static final class DpToMetersSizer implements ViewSizer {
        @Override
        public Vector3 getSize(View view) {
            float density = view.getResources().getDisplayMetrics().density;
            float metersPerPx = 1f / (density * DP_PER_METER);
            return new Vector3(view.getWidth() * metersPerPx, view.getHeight() * metersPerPx, 0f);
        }
    }

    public static final class Builder {
        private Context context;
        private int layoutResource;
        private View view;

        Builder() {
        }

        public Builder setView(Context context, int layoutResource) {
            this.context = context;
            this.layoutResource = layoutResource;
            this.view = null;
            return this;
        }

        public Builder setView(Context context, View view) {
            this.context = context;
            this.view = view;
            return this;
        }

        public CompletableFuture<ViewRenderable> build() {
            CompletableFuture<ViewRenderable> result = new CompletableFuture<>();
            try {
                if (context == null) {
                    throw new IllegalStateException("ViewRenderable must have a view.");
                }
                View built = view != null ? view : LayoutInflater.from(context).inflate(layoutResource, null);
                // The library holds the view in a parent layout, which gives it wrap-content params.
                if (built.getLayoutParams() == null) {
                    built.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                layOut(built);
                result.complete(new ViewRenderable(built));
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
            return result;
        }
    }
}
