// Stand-in for Twilio's WebRTC tvi.webrtc.MediaCodecVideoDecoder: no hardware codecs in-process.
package tvi.webrtc;

public class MediaCodecVideoDecoder {
    private MediaCodecVideoDecoder() {
    }

    public static boolean isH264HwSupported() {
        return false;
    }
}
