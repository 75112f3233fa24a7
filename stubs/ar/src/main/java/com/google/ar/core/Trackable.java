// Stand-in for ARCore's Trackable: something the device tracks and can anchor to.
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();

    Anchor createAnchor(Pose pose);
}
