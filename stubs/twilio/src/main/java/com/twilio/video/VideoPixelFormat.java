// Stand-in for Twilio Video's com.twilio.video.VideoPixelFormat.
package com.twilio.video;

public enum VideoPixelFormat {
    NV21,
    RGBA_8888
}
