// Stand-in for ARCore's ArImage: a grey YUV_420_888 camera image.
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ArImage extends Image {
    private static final byte GREY = (byte) 0x80;

    private final int width;
    private final int height;
    private final long timestamp;
    private final Image.Plane[] planes;

    ArImage(int width, int height, long timestamp) {
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        this.planes = new Image.Plane[] {
            new YuvPlane(width, width * height),
            new YuvPlane(chromaWidth, chromaWidth * chromaHeight),
            new YuvPlane(chromaWidth, chromaWidth * chromaHeight)
        };
        mIsImageValid = true;
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Image.Plane[] getPlanes() {
        // Returns the planes even after close, unlike android.media.Image implementations, which
        // throw IllegalStateException once closed.
        return planes;
    }

    @Override
    public void close() {
        mIsImageValid = false;
    }

    private static final class YuvPlane extends Image.Plane {
        private final int rowStride;
        private final ByteBuffer buffer;

        YuvPlane(int rowStride, int size) {
            this.rowStride = rowStride;
            byte[] bytes = new byte[size];
            Arrays.fill(bytes, GREY);
            this.buffer = ByteBuffer.wrap(bytes);
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
