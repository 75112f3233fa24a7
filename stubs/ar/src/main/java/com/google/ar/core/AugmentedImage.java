// Stand-in for ARCore's AugmentedImage: an image of the database found in the scene.
package com.google.ar.core;

public class AugmentedImage extends SessionTrackable {
    private final int index;
    private final String name;
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;

    AugmentedImage(Session session, int index, String name, Pose centerPose, float extentX, float extentZ) {
        super(session);
        this.index = index;
        this.name = name;
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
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
}
