// Stand-in for the Sceneform fork's PlaneDiscoveryController: shows or hides the "move your phone" hint.
package pro.lanvario.ar.sceneform.ux;

import android.view.View;
import androidx.annotation.Nullable;

public class PlaneDiscoveryController {
    @Nullable private View instructionView;

    public PlaneDiscoveryController(@Nullable View instructionView) {
        this.instructionView = instructionView;
    }

    public void setInstructionView(@Nullable View instructionView) {
        if (this.instructionView != null && this.instructionView != instructionView) {
            this.instructionView.setVisibility(View.GONE);
        }
        this.instructionView = instructionView;
    }

    public void show() {
        if (instructionView != null) {
            instructionView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (instructionView != null) {
            instructionView.setVisibility(View.GONE);
        }
    }
}
