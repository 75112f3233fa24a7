// Stand-in for the Sceneform fork's Renderable: what a node shows (nothing is drawn here).
package pro.lanvario.ar.sceneform.rendering;

import pro.lanvario.ar.sceneform.math.Vector3;

public abstract class Renderable {
    private Material material = new Material();

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    /** Stand-in only: centre of the sphere that hit tests use, in the node's local space. */
    public Vector3 getCollisionCenter() {
        return Vector3.zero();
    }

    /** Stand-in only: radius of the sphere that hit tests use, in the node's local units. */
    public float getCollisionRadius() {
        return 0.1f;
    }
}
