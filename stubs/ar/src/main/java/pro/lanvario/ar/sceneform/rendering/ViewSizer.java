// Stand-in for the Sceneform fork's ViewSizer: the size in meters a ViewRenderable's view takes.
package pro.lanvario.ar.sceneform.rendering;

import android.view.View;
import pro.lanvario.ar.sceneform.math.Vector3;

public interface ViewSizer {
    Vector3 getSize(View view);
}
