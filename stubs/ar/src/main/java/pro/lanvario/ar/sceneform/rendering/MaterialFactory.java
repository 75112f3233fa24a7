// Stand-in for the Sceneform fork's MaterialFactory: materials are ready at once.
package pro.lanvario.ar.sceneform.rendering;

import android.content.Context;
import java.util.concurrent.CompletableFuture;

public final class MaterialFactory {
    private MaterialFactory() {
    }

    public static CompletableFuture<Material> makeOpaqueWithColor(Context context, Color color) {
        Material material = new Material();
        material.setFloat4("color", color);
        return CompletableFuture.completedFuture(material);
    }
}
