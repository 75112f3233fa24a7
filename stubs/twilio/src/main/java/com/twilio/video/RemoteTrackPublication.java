// Stand-in for Twilio Video's remote track publication state (shared by the Remote*TrackPublication classes).
package com.twilio.video;

abstract class RemoteTrackPublication {
    final RemoteTrack track;
    /** Guarded by VideoService.LOCK. */
    boolean subscribed = true;

    RemoteTrackPublication(RemoteTrack track) {
        this.track = track;
        track.publication = this;
    }

    /** The track while subscribed, else null. */
    RemoteTrack subscribedTrack() {
        synchronized (VideoService.LOCK) {
            return subscribed ? track : null;
        }
    }

    boolean subscribed() {
        synchronized (VideoService.LOCK) {
            return subscribed;
        }
    }
}
