// Stand-in for the Sceneform fork's ShapeFactory: simple shapes as model renderables.
package pro.lanvario.ar.sceneform.rendering;

import pro.lanvario.ar.sceneform.math.Vector3;

public final class ShapeFactory {
    private ShapeFactory() {
    }

    public static ModelRenderable makeSphere(float radius, Vector3 center, Material material) {
        ModelRenderable renderable = new ModelRenderable(center, radius);
        renderable.setMaterial(material);
        return renderable;
    }

    /** A cylinder along the Y axis. */
    public static ModelRenderable makeCylinder(float radius, float height, Vector3 center, Material material) {
        float halfHeight = height / 2f;
        ModelRenderable renderable =
                new ModelRenderable(center, (float) Math.sqrt(radius * radius + halfHeight * halfHeight));
        renderable.setMaterial(material);
        return renderable;
    }
}
