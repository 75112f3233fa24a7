// Stand-in for the Sceneform fork's Material: named shader parameters, stored but not rendered.
package pro.lanvario.ar.sceneform.rendering;

import java.util.HashMap;
import java.util.Map;

public class Material {
    private final Map<String, Object> parameters = new HashMap<>();

    Material() {
    }

    public void setFloat(String name, float x) {
        parameters.put(name, x);
    }

    public void setFloat4(String name, Color color) {
        parameters.put(name, new Color(color.r, color.g, color.b, color.a));
    }

    public void setBoolean(String name, boolean x) {
        parameters.put(name, x);
    }

    public void setExternalTexture(String name, ExternalTexture externalTexture) {
        parameters.put(name, externalTexture);
    }
}
