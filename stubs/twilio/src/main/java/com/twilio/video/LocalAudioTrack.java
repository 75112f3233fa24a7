// Stand-in for Twilio Video's com.twilio.video.LocalAudioTrack (no audio is captured).
package com.twilio.video;

import android.content.Context;

import androidx.annotation.Nullable;

public class LocalAudioTrack extends LocalTrack {
    private LocalAudioTrack(boolean enabled) {
        super(enabled);
    }

    /**
     * Always returns a track here, unlike the real create.
     */
    @Nullable
    public static LocalAudioTrack create(Context context, boolean enabled) {
        return new LocalAudioTrack(enabled);
    }

    public boolean isEnabled() {
        return enabled();
    }

    public void enable(boolean enable) {
        setEnabled(enable);
    }
}
