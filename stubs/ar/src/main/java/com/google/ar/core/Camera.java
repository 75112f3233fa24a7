// Stand-in for ARCore's Camera: the device camera's pose and tracking state in one frame.
package com.google.ar.core;

public class Camera {
    private final Pose pose;
    private final TrackingState trackingState;
    private final TrackingFailureReason trackingFailureReason;
    private final CameraIntrinsics imageIntrinsics;

    Camera(Pose pose, TrackingState trackingState, TrackingFailureReason trackingFailureReason,
            CameraIntrinsics imageIntrinsics) {
        this.pose = pose;
        this.trackingState = trackingState;
        this.trackingFailureReason = trackingFailureReason;
        this.imageIntrinsics = imageIntrinsics;
    }

    public Pose getPose() {
        return pose;
    }

    /**
     * Same as getPose here, unlike ARCore, which rotates the pose to match the display
     * orientation.
     */
    public Pose getDisplayOrientedPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public TrackingFailureReason getTrackingFailureReason() {
        return trackingFailureReason;
    }

    public CameraIntrinsics getImageIntrinsics() {
        return imageIntrinsics;
    }
}
