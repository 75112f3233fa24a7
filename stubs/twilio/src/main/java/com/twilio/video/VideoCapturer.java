// Stand-in for Twilio Video's com.twilio.video.VideoCapturer (the 5.x frame-pushing capturer interface).
package com.twilio.video;

import java.util.List;

public interface VideoCapturer {
    List<VideoFormat> getSupportedFormats();

    boolean isScreencast();

    void startCapture(VideoFormat captureFormat, Listener capturerListener);

    void stopCapture();

    interface Listener {
        void onCapturerStarted(boolean success);

        void onFrameCaptured(VideoFrame videoFrame);
    }
}
