// Stand-in for the Sceneform fork's FixedWidthViewSizer: fixed width, height from the view's aspect ratio.
package pro.lanvario.ar.sceneform.rendering;

import android.view.View;
import pro.lanvario.ar.sceneform.math.Vector3;

public class FixedWidthViewSizer implements ViewSizer {
    private final float widthMeters;

    public FixedWidthViewSizer(float widthMeters) {
        if (widthMeters <= 0f) {
            throw new IllegalArgumentException("widthMeters must be greater than zero.");
        }
        this.widthMeters = widthMeters;
    }

    public float getWidth() {
        return widthMeters;
    }

    @Override
    public Vector3 getSize(View view) {
        if (view.getWidth() == 0) {
            return Vector3.zero();
        }
        return new Vector3(widthMeters, widthMeters * view.getHeight() / view.getWidth(), 0f);
    }
}
