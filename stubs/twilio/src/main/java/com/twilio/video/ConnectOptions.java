// Stand-in for Twilio Video's com.twilio.video.ConnectOptions.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class ConnectOptions {
    final String accessToken;
    final String roomName;
    /**
     * Only audio tracks can be given at connect in this stub, while the real builder also takes
     * video and data tracks.
     */
    final List<LocalAudioTrack> audioTracks;
    final boolean networkQualityEnabled;

    private ConnectOptions(Builder builder) {
        accessToken = builder.accessToken;
        roomName = builder.roomName;
        audioTracks = new ArrayList<>(builder.audioTracks);
        networkQualityEnabled = builder.networkQualityEnabled;
    }

    public static class Builder {
        private final String accessToken;
        private String roomName;
        private final List<LocalAudioTrack> audioTracks = new ArrayList<>();
        private boolean networkQualityEnabled;

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder roomName(String roomName) {
            this.roomName = roomName;
            return this;
        }

        public Builder audioTracks(List<LocalAudioTrack> audioTracks) {
            this.audioTracks.clear();
            this.audioTracks.addAll(audioTracks);
            return this;
        }

        public Builder enableNetworkQuality(boolean enable) {
            networkQualityEnabled = enable;
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
