// Stand-in for Twilio Video's com.twilio.video.RemoteAudioTrack (playback is a flag; no audio is played).
package com.twilio.video;

public class RemoteAudioTrack extends RemoteTrack {
    private volatile boolean playbackEnabled = true;

    RemoteAudioTrack(LocalAudioTrack source, RemoteParticipant participant) {
        super(source, participant);
    }

    public String getSid() {
        return sid;
    }

    public boolean isEnabled() {
        return enabled();
    }

    public void enablePlayback(boolean enable) {
        playbackEnabled = enable;
    }

    public boolean isPlaybackEnabled() {
        return playbackEnabled;
    }
}
