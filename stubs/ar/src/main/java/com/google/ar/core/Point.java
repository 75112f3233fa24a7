// Stand-in for ARCore's Point: a feature point returned by a hit test.
package com.google.ar.core;

public class Point implements Trackable {
    private final Session session;
    private final Pose pose;

    Point(Session session, Pose pose) {
        this.session = session;
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    @Override
    public TrackingState getTrackingState() {
        return session.getCameraTrackingState() == TrackingState.STOPPED ? TrackingState.STOPPED : TrackingState.TRACKING;
    }

    @Override
    public Anchor createAnchor(Pose pose) {
        return session.createAnchor(this, pose);
    }
}
