// Stand-in for Twilio Video's com.twilio.video.RemoteDataTrackPublication.
package com.twilio.video;

import androidx.annotation.Nullable;

public class RemoteDataTrackPublication extends RemoteTrackPublication {
    RemoteDataTrackPublication(RemoteDataTrack track) {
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
    public RemoteDataTrack getRemoteDataTrack() {
        return (RemoteDataTrack) subscribedTrack();
    }
}
