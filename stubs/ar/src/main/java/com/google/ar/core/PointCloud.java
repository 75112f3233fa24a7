// Stand-in for ARCore's PointCloud: feature points as (x, y, z, confidence) and their ids.
package com.google.ar.core;

import java.io.Closeable;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class PointCloud implements Closeable {
    private final float[] points;
    private final int[] ids;
    private final long timestamp;

    PointCloud(float[] points, int[] ids, long timestamp) {
        this.points = points;
        this.ids = ids;
        this.timestamp = timestamp;
    }

    public FloatBuffer getPoints() {
        return FloatBuffer.wrap(points).asReadOnlyBuffer();
    }

    public IntBuffer getIds() {
        return IntBuffer.wrap(ids).asReadOnlyBuffer();
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Empty in this stub, whereas ARCore's release frees the point cloud's native memory.
     */
    public void release() {
    }

    @Override
    public void close() {
        release();
    }
}
