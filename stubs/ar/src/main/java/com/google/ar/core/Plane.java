// Stand-in for ARCore's Plane: a rectangular detected surface.
package com.google.ar.core;

import java.nio.FloatBuffer;

public class Plane extends SessionTrackable {

    public enum Type {
        HORIZONTAL_UPWARD_FACING,
        HORIZONTAL_DOWNWARD_FACING,
        VERTICAL
    }

    private final Type type;
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;

    Plane(Session session, Type type, Pose centerPose, float extentX, float extentZ) {
        super(session);
        this.type = type;
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public Type getType() {
        return type;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    public float getExtentX() {
        return extentX;
    }

    public float getExtentZ() {
        return extentZ;
    }

    /** The boundary as (x, z) pairs in the plane's local frame, counter-clockwise. */
    public FloatBuffer getPolygon() {
        float x = extentX / 2f;
        float z = extentZ / 2f;
        return FloatBuffer.wrap(new float[] {-x, -z, -x, z, x, z, x, -z});
    }

    public boolean isPoseInPolygon(Pose pose) {
        float[] local = centerPose.inverse().transformPoint(pose.getTranslation());
        return Math.abs(local[0]) <= extentX / 2f && Math.abs(local[2]) <= extentZ / 2f;
    }
}
