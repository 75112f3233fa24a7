// Stand-in for Twilio Video's com.twilio.video.RemoteAudioTrackPublication.
package com.twilio.video;

import androidx.annotation.Nullable;

public class RemoteAudioTrackPublication extends RemoteTrackPublication {
    RemoteAudioTrackPublication(RemoteAudioTrack track) {
        super(track);
    }

    public String getTrackSid() {
        return track.sid;
    }

    public boolean isTrackSubscribed() {
        return subscribed();
    }

    public boolean isTrackEnabled() {
        return track.enabled();
    }

    /** Null while the track is not subscribed. */
    @Nullable
    public RemoteAudioTrack getRemoteAudioTrack() {
        return (RemoteAudioTrack) subscribedTrack();
    }
}
