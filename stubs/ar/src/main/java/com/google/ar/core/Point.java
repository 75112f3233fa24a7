// Stand-in for ARCore's Point: a feature point returned by a hit test.
package com.google.ar.core;

public class Point extends SessionTrackable {
    private final Pose pose;

    Point(Session session, Pose pose) {
        super(session);
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }
}
