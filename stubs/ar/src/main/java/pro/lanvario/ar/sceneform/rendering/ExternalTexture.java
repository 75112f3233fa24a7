// Stand-in for the Sceneform fork's ExternalTexture: a surface (e.g. for a MediaPlayer) that is never drawn.
package pro.lanvario.ar.sceneform.rendering;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class ExternalTexture {
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    public ExternalTexture() {
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(0);
        }
        return surfaceTexture;
    }

    public synchronized Surface getSurface() {
        if (surface == null) {
            surface = new Surface(getSurfaceTexture());
        }
        return surface;
    }
}
