// Stand-in for ARCore: what the simulated trackables share, a session that tracks them while its
// camera does and that makes their anchors.
package com.google.ar.core;

abstract class SessionTrackable implements Trackable {
    final Session session;

    SessionTrackable(Session session) {
        this.session = session;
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
