// Stand-in for Twilio Video's com.twilio.video.RemoteVideoTrack (no frames arrive).
package com.twilio.video;

public class RemoteVideoTrack extends RemoteTrack {
    RemoteVideoTrack(LocalVideoTrack source, RemoteParticipant participant) {
        super(source, participant);
    }

    public String getSid() {
        return sid;
    }

    public boolean isEnabled() {
        return enabled();
    }
}
