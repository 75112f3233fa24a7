// Stand-in for ARCore's CameraConfig: image size, frame rate range and camera id.
package com.google.ar.core;

import android.util.Range;
import android.util.Size;

public class CameraConfig {
    private final Size imageSize;
    private final Range<Integer> fpsRange;
    private final String cameraId;

    CameraConfig(Size imageSize, Range<Integer> fpsRange, String cameraId) {
        this.imageSize = imageSize;
        this.fpsRange = fpsRange;
        this.cameraId = cameraId;
    }

    public Size getImageSize() {
        return imageSize;
    }

    public Range<Integer> getFpsRange() {
        return fpsRange;
    }

    public String getCameraId() {
        return cameraId;
    }
}
