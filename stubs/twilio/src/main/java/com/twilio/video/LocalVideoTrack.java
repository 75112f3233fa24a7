// Stand-in for Twilio Video's com.twilio.video.LocalVideoTrack (frames are taken from the capturer and dropped).
package com.twilio.video;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.List;

public class LocalVideoTrack extends LocalTrack {
    private final VideoCapturer videoCapturer;
    private boolean capturing;

    private LocalVideoTrack(boolean enabled, VideoCapturer videoCapturer) {
        super(enabled);
        this.videoCapturer = videoCapturer;
    }

    /** Starts the capturer with its first supported format; null if it offers none. */
    @Nullable
    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer) {
        List<VideoFormat> formats = videoCapturer.getSupportedFormats();
        if (formats == null || formats.isEmpty()) {
            return null;
        }
        LocalVideoTrack track = new LocalVideoTrack(enabled, videoCapturer);
        track.capturing = true;
        videoCapturer.startCapture(formats.get(0), new VideoCapturer.Listener() {
            @Override
            public void onCapturerStarted(boolean success) {
            }

            @Override
            public void onFrameCaptured(VideoFrame videoFrame) {
            }
        });
        return track;
    }

    public boolean isEnabled() {
        return enabled();
    }

    public void enable(boolean enable) {
        setEnabled(enable);
    }

    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    /** Stops the capturer. */
    public void release() {
        if (capturing) {
            capturing = false;
            videoCapturer.stopCapture();
        }
    }
}
