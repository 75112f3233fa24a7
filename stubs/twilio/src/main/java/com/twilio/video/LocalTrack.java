// Stand-in for Twilio Video's local track state (shared by LocalAudioTrack, LocalVideoTrack, LocalDataTrack).
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

/** A local track and the remote views the other participants hold of it; fields guarded by VideoService.LOCK. */
abstract class LocalTrack {
    boolean enabled;
    LocalParticipant publisher;
    String sid;
    final List<RemoteTrack> mirrors = new ArrayList<>();

    LocalTrack(boolean enabled) {
        this.enabled = enabled;
    }

    boolean enabled() {
        synchronized (VideoService.LOCK) {
            return enabled;
        }
    }

    /** The others hear on…TrackEnabled/Disabled when the state changes. */
    void setEnabled(boolean enable) {
        synchronized (VideoService.LOCK) {
            if (enabled == enable) {
                return;
            }
            enabled = enable;
            for (RemoteTrack mirror : mirrors) {
                mirror.enabled = enable;
                mirror.participant.enabledChanged(mirror.publication);
            }
        }
    }
}
