// Stand-in for ARCore's Session: a simulated device that hands out frames.
package com.google.ar.core;

import android.content.Context;
import android.util.Range;
import android.util.Size;
import androidx.annotation.Nullable;
import com.google.ar.core.exceptions.SessionPausedException;
import com.google.ar.core.exceptions.UnavailableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera sits at the origin and tracks by default; a floor plane is found once horizontal plane finding is
 * on; the configured database's images are found on the floor; feature points lie on the floor; anchors are kept.
 */
public class Session {
    /** Height of the simulated floor, in meters, relative to the session origin. */
    static final float FLOOR_Y = -1.2f;
    /** Vertical field of view used to turn view pixels into rays. */
    static final float VERTICAL_FOV_DEGREES = 60f;

    private static final float FLOOR_EXTENT_METERS = 6f;
    private static final float DEFAULT_IMAGE_WIDTH_METERS = 0.2f;
    private static final long FRAME_INTERVAL_NANOS = 33_333_333L;
    private static final int DEFAULT_VIEWPORT_WIDTH = 1080;
    private static final int DEFAULT_VIEWPORT_HEIGHT = 1920;

    private final List<CameraConfig> supportedCameraConfigs;
    private final List<Anchor> anchors = new CopyOnWriteArrayList<>();
    private final Map<AugmentedImageDatabase.Entry, AugmentedImage> augmentedImages = new HashMap<>();
    private final float[] featurePoints;
    private final int[] featurePointIds;

    private Config config;
    private CameraConfig cameraConfig;
    @Nullable private Plane floorPlane;
    private volatile Pose cameraPose = Pose.IDENTITY;
    private volatile TrackingState cameraTrackingState = TrackingState.TRACKING;
    private volatile TrackingFailureReason trackingFailureReason = TrackingFailureReason.NONE;
    private boolean resumed;
    private long timestamp;
    private int viewportWidth;
    private int viewportHeight;

    public Session(Context context) throws UnavailableException {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(context);
        if (availability.isUnsupported()
                || availability == ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED
                || availability == ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD) {
            throw new UnavailableException("ARCore is not available: " + availability);
        }
        Range<Integer> fps = new Range<>(15, 30);
        supportedCameraConfigs = Arrays.asList(
                new CameraConfig(new Size(640, 480), fps, "0"),
                new CameraConfig(new Size(1280, 720), fps, "0"),
                new CameraConfig(new Size(1920, 1080), fps, "0"));
        cameraConfig = supportedCameraConfigs.get(0);
        config = new Config(this);
        featurePoints = new float[4 * 16];
        featurePointIds = new int[16];
        for (int i = 0; i < 16; i++) {
            featurePoints[4 * i] = -0.6f + 0.4f * (i % 4);
            featurePoints[4 * i + 1] = FLOOR_Y;
            featurePoints[4 * i + 2] = -0.5f - 0.5f * (i / 4);
            featurePoints[4 * i + 3] = 0.8f;
            featurePointIds[i] = i + 1;
        }
        applyConfig();
    }

    public synchronized Config getConfig() {
        return new Config(config);
    }

    public synchronized void configure(Config config) {
        this.config = new Config(config);
        applyConfig();
    }

    public synchronized CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    public synchronized void setCameraConfig(CameraConfig cameraConfig) {
        this.cameraConfig = cameraConfig;
    }

    public List<CameraConfig> getSupportedCameraConfigs(CameraConfigFilter filter) {
        // The filter is ignored in this stub, which returns its three fixed configs; ARCore
        // returns only the configs that the filter allows.
        return new ArrayList<>(supportedCameraConfigs);
    }

    public synchronized void resume() {
        resumed = true;
    }

    public synchronized void pause() {
        resumed = false;
    }

    public void close() {
        // Here close only pauses, so resume and update keep working afterwards, whereas ARCore's
        // close releases the session and it cannot be used again.
        pause();
    }

    /** Sets the view size that hit-test pixels refer to. */
    public synchronized void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
        // displayRotation is ignored in this stub, whereas ARCore uses it to map view coordinates
        // for frames and hit tests.
        viewportWidth = widthPx;
        viewportHeight = heightPx;
    }

    public Anchor createAnchor(Pose pose) {
        return createAnchor(null, pose);
    }

    /** Takes the next snapshot of the simulated device. */
    public synchronized Frame update() {
        if (!resumed) {
            throw new SessionPausedException("Session is paused");
        }
        timestamp += FRAME_INTERVAL_NANOS;
        List<Trackable> trackables = new ArrayList<>();
        if (floorPlane != null) {
            trackables.add(floorPlane);
        }
        AugmentedImageDatabase database = config.getAugmentedImageDatabase();
        if (database != null) {
            List<AugmentedImageDatabase.Entry> entries = database.entries();
            for (int i = 0; i < entries.size(); i++) {
                trackables.add(augmentedImage(i, entries.get(i)));
            }
        }
        Size imageSize = cameraConfig.getImageSize();
        int width = imageSize.getWidth();
        int height = imageSize.getHeight();
        float focalLength = height / (2f * (float) Math.tan(Math.toRadians(VERTICAL_FOV_DEGREES / 2f)));
        CameraIntrinsics intrinsics = new CameraIntrinsics(
                new float[] {focalLength, focalLength},
                new float[] {width / 2f, height / 2f},
                new int[] {width, height});
        Camera camera = new Camera(cameraPose, cameraTrackingState, trackingFailureReason, intrinsics);
        boolean sized = viewportWidth > 0 && viewportHeight > 0;
        return new Frame(this, timestamp, camera, trackables, new ArrayList<>(anchors), width, height,
                sized ? viewportWidth : DEFAULT_VIEWPORT_WIDTH, sized ? viewportHeight : DEFAULT_VIEWPORT_HEIGHT,
                featurePoints, featurePointIds);
    }

    /** Stand-in control: where the simulated camera is (the origin, looking along -Z, by default). */
    public void setCameraPose(Pose pose) {
        cameraPose = pose;
    }

    /** Stand-in control: the camera's tracking state (TRACKING with reason NONE by default). */
    public void setCameraTrackingState(TrackingState trackingState, TrackingFailureReason reason) {
        cameraTrackingState = trackingState;
        trackingFailureReason = reason;
    }

    TrackingState getCameraTrackingState() {
        return cameraTrackingState;
    }

    Anchor createAnchor(@Nullable Trackable trackable, Pose pose) {
        Anchor anchor = new Anchor(this, trackable, pose);
        anchors.add(anchor);
        return anchor;
    }

    void removeAnchor(Anchor anchor) {
        anchors.remove(anchor);
    }

    private void applyConfig() {
        Config.PlaneFindingMode mode = config.getPlaneFindingMode();
        boolean horizontal = mode == Config.PlaneFindingMode.HORIZONTAL
                || mode == Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL;
        if (horizontal && floorPlane == null) {
            floorPlane = new Plane(this, Plane.Type.HORIZONTAL_UPWARD_FACING, Pose.makeTranslation(0f, FLOOR_Y, 0f),
                    FLOOR_EXTENT_METERS, FLOOR_EXTENT_METERS);
        }
    }

    private AugmentedImage augmentedImage(int index, AugmentedImageDatabase.Entry entry) {
        AugmentedImage image = augmentedImages.get(entry);
        if (image == null) {
            float width = entry.widthInMeters > 0f ? entry.widthInMeters : DEFAULT_IMAGE_WIDTH_METERS;
            Pose center = Pose.makeTranslation(0.3f * augmentedImages.size(), FLOOR_Y, -1f);
            image = new AugmentedImage(this, index, entry.name, center, width, width * entry.aspectRatio);
            augmentedImages.put(entry, image);
        }
        return image;
    }
}
