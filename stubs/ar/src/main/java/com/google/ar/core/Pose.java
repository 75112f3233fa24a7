// Stand-in for ARCore's Pose: a translation and a rotation quaternion (x, y, z, w).
package com.google.ar.core;

import java.util.Locale;

public class Pose {
    public static final Pose IDENTITY = new Pose(new float[] {0f, 0f, 0f}, new float[] {0f, 0f, 0f, 1f});

    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = new float[] {translation[0], translation[1], translation[2]};
        this.rotation = new float[] {rotation[0], rotation[1], rotation[2], rotation[3]};
    }

    public static Pose makeTranslation(float tx, float ty, float tz) {
        return new Pose(new float[] {tx, ty, tz}, new float[] {0f, 0f, 0f, 1f});
    }

    public float tx() {
        return translation[0];
    }

    public float ty() {
        return translation[1];
    }

    public float tz() {
        return translation[2];
    }

    public float qx() {
        return rotation[0];
    }

    public float qy() {
        return rotation[1];
    }

    public float qz() {
        return rotation[2];
    }

    public float qw() {
        return rotation[3];
    }

    public float[] getTranslation() {
        return translation.clone();
    }

    public float[] getRotationQuaternion() {
        return rotation.clone();
    }

    /** Rotates a direction by this pose's rotation. */
    public float[] rotateVector(float[] vector) {
        return rotate(rotation[0], rotation[1], rotation[2], rotation[3], vector);
    }

    /** Maps a point from this pose's local frame to the world frame. */
    public float[] transformPoint(float[] point) {
        float[] rotated = rotateVector(point);
        return new float[] {rotated[0] + translation[0], rotated[1] + translation[1], rotated[2] + translation[2]};
    }

    /** The inverse transform: world frame to this pose's local frame. */
    public Pose inverse() {
        float[] inverseTranslation = rotate(-rotation[0], -rotation[1], -rotation[2], rotation[3],
                new float[] {-translation[0], -translation[1], -translation[2]});
        return new Pose(inverseTranslation, new float[] {-rotation[0], -rotation[1], -rotation[2], rotation[3]});
    }

    private static float[] rotate(float qx, float qy, float qz, float qw, float[] v) {
        // v' = v + w * t + q x t, with t = 2 * (q x v)
        float tx = 2f * (qy * v[2] - qz * v[1]);
        float ty = 2f * (qz * v[0] - qx * v[2]);
        float tz = 2f * (qx * v[1] - qy * v[0]);
        return new float[] {
            v[0] + qw * tx + (qy * tz - qz * ty),
            v[1] + qw * ty + (qz * tx - qx * tz),
            v[2] + qw * tz + (qx * ty - qy * tx)
        };
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "t:[x:%.3f, y:%.3f, z:%.3f], q:[x:%.2f, y:%.2f, z:%.2f, w:%.2f]",
                tx(), ty(), tz(), qx(), qy(), qz(), qw());
    }
}
