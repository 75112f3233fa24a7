// Stand-in for Twilio Video's com.twilio.video.LocalDataTrack.
package com.twilio.video;

import android.content.Context;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public class LocalDataTrack extends LocalTrack {
    private LocalDataTrack() {
        super(true);
    }

    @Nullable
    public static LocalDataTrack create(Context context) {
        return new LocalDataTrack();
    }

    public boolean isEnabled() {
        return enabled();
    }

    public void enable(boolean enable) {
        setEnabled(enable);
    }

    /**
     * Delivers the buffer's remaining bytes (its position is left alone) to every other participant's
     * RemoteDataTrack listener. False if the track is not published.
     */
    public boolean send(ByteBuffer messageBuffer) {
        ByteBuffer view = messageBuffer.duplicate();
        byte[] bytes = new byte[view.remaining()];
        view.get(bytes);
        synchronized (VideoService.LOCK) {
            if (publisher == null) {
                return false;
            }
            for (RemoteTrack mirror : mirrors) {
                ((RemoteDataTrack) mirror).deliver(bytes.clone());
            }
            return true;
        }
    }

    /** Delivers the text to every other participant's RemoteDataTrack listener. */
    public boolean send(String message) {
        synchronized (VideoService.LOCK) {
            if (publisher == null) {
                return false;
            }
            for (RemoteTrack mirror : mirrors) {
                ((RemoteDataTrack) mirror).deliver(message);
            }
            return true;
        }
    }
}
