// Stand-in for ARCore's Frame: one snapshot of the simulated device (camera, trackables, anchors).
package com.google.ar.core;

import android.media.Image;
import android.view.MotionEvent;
import com.google.ar.core.exceptions.NotYetAvailableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Frame {
    private final Session session;
    private final long timestamp;
    private final Camera camera;
    private final List<Trackable> trackables;
    private final List<Anchor> anchors;
    private final int imageWidth;
    private final int imageHeight;
    private final int viewportWidth;
    private final int viewportHeight;
    private final float[] featurePoints;
    private final int[] featurePointIds;

    Frame(Session session, long timestamp, Camera camera, List<Trackable> trackables, List<Anchor> anchors,
            int imageWidth, int imageHeight, int viewportWidth, int viewportHeight,
            float[] featurePoints, int[] featurePointIds) {
        this.session = session;
        this.timestamp = timestamp;
        this.camera = camera;
        this.trackables = trackables;
        this.anchors = anchors;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.featurePoints = featurePoints;
        this.featurePointIds = featurePointIds;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Never throws here and hands out a new grey image on every call, unlike ARCore, which throws
     * NotYetAvailableException until an image is ready.
     */
    public Image acquireCameraImage() throws NotYetAvailableException {
        return new ArImage(imageWidth, imageHeight, timestamp);
    }

    public PointCloud acquirePointCloud() {
        return new PointCloud(featurePoints, featurePointIds, timestamp);
    }

    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> filterType) {
        List<T> result = new ArrayList<>();
        for (Trackable trackable : trackables) {
            if (filterType.isInstance(trackable)) {
                result.add(filterType.cast(trackable));
            }
        }
        return result;
    }

    public Collection<Anchor> getUpdatedAnchors() {
        return new ArrayList<>(anchors);
    }

    public List<HitResult> hitTest(MotionEvent motionEvent) {
        return hitTest(motionEvent.getX(), motionEvent.getY());
    }

    /**
     * Casts a ray through the view pixel (vertical field of view {@link Session#VERTICAL_FOV_DEGREES})
     * and intersects it with the floor at {@link Session#FLOOR_Y}: a hit on the detected floor plane
     * (when it lies inside it) and a feature-point hit at the same place, nearest first.
     */
    public List<HitResult> hitTest(float xPx, float yPx) {
        List<HitResult> hits = new ArrayList<>();
        if (camera.getTrackingState() != TrackingState.TRACKING) {
            return hits;
        }
        Pose cameraPose = camera.getPose();
        float tanHalf = (float) Math.tan(Math.toRadians(Session.VERTICAL_FOV_DEGREES / 2f));
        float aspect = (float) viewportWidth / viewportHeight;
        float ndcX = 2f * xPx / viewportWidth - 1f;
        float ndcY = 1f - 2f * yPx / viewportHeight;
        float[] direction = cameraPose.rotateVector(new float[] {ndcX * tanHalf * aspect, ndcY * tanHalf, -1f});
        float length = (float) Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2]);
        float[] origin = cameraPose.getTranslation();
        float dirY = direction[1] / length;
        if (dirY > -1e-6f) {
            return hits;
        }
        float distance = (Session.FLOOR_Y - origin[1]) / dirY;
        if (distance <= 0f) {
            return hits;
        }
        Pose hitPose = Pose.makeTranslation(
                origin[0] + direction[0] / length * distance,
                Session.FLOOR_Y,
                origin[2] + direction[2] / length * distance);
        for (Trackable trackable : trackables) {
            if (trackable instanceof Plane) {
                Plane plane = (Plane) trackable;
                if (plane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING && plane.isPoseInPolygon(hitPose)) {
                    hits.add(new HitResult(hitPose, plane, distance));
                }
            }
        }
        // A feature-point hit is added at every floor intersection, unlike ARCore, which reports
        // point hits only where tracked feature points lie near the ray.
        hits.add(new HitResult(hitPose, new Point(session, hitPose), distance));
        return hits;
    }
}
