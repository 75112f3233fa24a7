// Stand-in for the Sceneform fork's PlaneRenderer: whether detected planes would be drawn.
package pro.lanvario.ar.sceneform.rendering;

public class PlaneRenderer {
    private boolean enabled = true;

    public PlaneRenderer() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
