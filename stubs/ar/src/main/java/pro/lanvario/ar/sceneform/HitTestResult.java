// Stand-in for the Sceneform fork's HitTestResult: the node a ray met, where and how far away.
package pro.lanvario.ar.sceneform;

import androidx.annotation.Nullable;
import pro.lanvario.ar.sceneform.math.Vector3;

public class HitTestResult {
    @Nullable private Node node;
    private float distance = Float.MAX_VALUE;
    private Vector3 point = Vector3.zero();

    public HitTestResult() {
    }

    HitTestResult(Node node, float distance, Vector3 point) {
        this.node = node;
        this.distance = distance;
        this.point = point;
    }

    @Nullable
    public Node getNode() {
        return node;
    }

    public void setNode(@Nullable Node node) {
        this.node = node;
    }

    public float getDistance() {
        return distance;
    }

    public Vector3 getPoint() {
        return new Vector3(point);
    }
}
