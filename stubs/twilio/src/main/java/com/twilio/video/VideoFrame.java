// Stand-in for Twilio Video's com.twilio.video.VideoFrame (the 5.x byte-array frame).
package com.twilio.video;

public class VideoFrame {
    public enum RotationAngle {
        ROTATION_0(0),
        ROTATION_90(90),
        ROTATION_180(180),
        ROTATION_270(270);

        private final int value;

        RotationAngle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Degrees are taken modulo 360; anything but a multiple of 90 is rejected. */
        public static RotationAngle fromInt(int degrees) {
            int normalized = ((degrees % 360) + 360) % 360;
            for (RotationAngle angle : values()) {
                if (angle.value == normalized) {
                    return angle;
                }
            }
            throw new IllegalArgumentException("Invalid rotation angle: " + degrees);
        }
    }

    public final byte[] imageBuffer;
    public final VideoDimensions dimensions;
    public final RotationAngle orientation;
    public final long timestamp;

    public VideoFrame(byte[] imageBuffer, VideoDimensions dimensions, RotationAngle orientation, long timestamp) {
        this.imageBuffer = imageBuffer;
        this.dimensions = dimensions;
        this.orientation = orientation;
        this.timestamp = timestamp;
    }
}
