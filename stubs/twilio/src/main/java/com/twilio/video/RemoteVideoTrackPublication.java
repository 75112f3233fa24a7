// Stand-in for Twilio Video's com.twilio.video.RemoteVideoTrackPublication.
package com.twilio.video;

import androidx.annotation.Nullable;

public class RemoteVideoTrackPublication extends RemoteTrackPublication {
    RemoteVideoTrackPublication(RemoteVideoTrack track) {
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
    public RemoteVideoTrack getRemoteVideoTrack() {
        return (RemoteVideoTrack) subscribedTrack();
    }
}
