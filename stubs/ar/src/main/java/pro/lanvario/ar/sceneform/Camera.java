// Stand-in for the Sceneform fork's Camera: the scene's viewpoint with a pinhole projection onto its SceneView.
package pro.lanvario.ar.sceneform;

import pro.lanvario.ar.sceneform.collision.Ray;
import pro.lanvario.ar.sceneform.math.Quaternion;
import pro.lanvario.ar.sceneform.math.Vector3;

/** A node looking along -Z with a vertical field of view of 60 degrees. */
public class Camera extends Node {
    private static final float VERTICAL_FOV_DEGREES = 60f;
    private static final int DEFAULT_VIEW_WIDTH = 1080;
    private static final int DEFAULT_VIEW_HEIGHT = 1920;

    private final Scene owner;

    Camera(Scene owner) {
        this.owner = owner;
        setName("Camera");
    }

    public float getVerticalFovDegrees() {
        return VERTICAL_FOV_DEGREES;
    }

    /** The ray from the camera through a view pixel. */
    public Ray screenPointToRay(float x, float y) {
        float width = viewWidth();
        float height = viewHeight();
        float tanHalf = tanHalfFov();
        float ndcX = 2f * x / width - 1f;
        float ndcY = 1f - 2f * y / height;
        Vector3 local = new Vector3(ndcX * tanHalf * width / height, ndcY * tanHalf, -1f);
        return new Ray(getWorldPosition(), Quaternion.rotateVector(getWorldRotation(), local));
    }

    /** The view pixel a world point projects to; points behind the camera come out mirrored. */
    public Vector3 worldToScreenPoint(Vector3 point) {
        float width = viewWidth();
        float height = viewHeight();
        float tanHalf = tanHalfFov();
        Vector3 local = Quaternion.inverseRotateVector(getWorldRotation(), Vector3.subtract(point, getWorldPosition()));
        float depth = -local.z;
        if (depth == 0f) {
            depth = 1e-6f;
        }
        float ndcX = local.x / (depth * tanHalf * width / height);
        float ndcY = local.y / (depth * tanHalf);
        return new Vector3((ndcX + 1f) / 2f * width, (1f - ndcY) / 2f * height, 0f);
    }

    /** Moves the camera to the tracked device pose. */
    void updateTrackedPose(Vector3 position, Quaternion rotation) {
        setWorldPosition(position);
        setWorldRotation(rotation);
    }

    private float viewWidth() {
        int width = owner.getView().getWidth();
        return width > 0 && owner.getView().getHeight() > 0 ? width : DEFAULT_VIEW_WIDTH;
    }

    private float viewHeight() {
        int height = owner.getView().getHeight();
        return height > 0 && owner.getView().getWidth() > 0 ? height : DEFAULT_VIEW_HEIGHT;
    }

    private static float tanHalfFov() {
        return (float) Math.tan(Math.toRadians(VERTICAL_FOV_DEGREES / 2f));
    }
}
