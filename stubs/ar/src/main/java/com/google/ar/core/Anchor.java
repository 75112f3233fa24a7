// Stand-in for ARCore's Anchor: a fixed pose, optionally attached to a trackable.
package com.google.ar.core;

import androidx.annotation.Nullable;

public class Anchor {
    private final Session session;
    @Nullable private final Trackable trackable;
    private final Pose pose;
    private volatile boolean detached;

    Anchor(Session session, @Nullable Trackable trackable, Pose pose) {
        this.session = session;
        this.trackable = trackable;
        this.pose = pose;
    }

    /**
     * Fixed at creation here, unlike ARCore, whose anchor poses can shift between frames.
     */
    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        if (detached) {
            return TrackingState.STOPPED;
        }
        if (trackable != null && trackable.getTrackingState() != TrackingState.TRACKING) {
            return trackable.getTrackingState();
        }
        return session.getCameraTrackingState() == TrackingState.TRACKING ? TrackingState.TRACKING : TrackingState.PAUSED;
    }

    public void detach() {
        detached = true;
        session.removeAnchor(this);
    }
}
