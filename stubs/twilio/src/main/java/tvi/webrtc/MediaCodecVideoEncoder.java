// Stand-in for Twilio's WebRTC tvi.webrtc.MediaCodecVideoEncoder: no hardware codecs in-process.
package tvi.webrtc;

public class MediaCodecVideoEncoder {
    private MediaCodecVideoEncoder() {
    }

    /** Nothing to disable: no hardware encoder is used. */
    public static void disableVp8HwCodec() {
    }

    public static boolean isH264HwSupported() {
        return false;
    }
}
