// Stand-in for ARCore's Config: what a session tracks and how it updates.
package com.google.ar.core;

import androidx.annotation.Nullable;

public class Config {

    public enum PlaneFindingMode {
        DISABLED,
        HORIZONTAL,
        VERTICAL,
        HORIZONTAL_AND_VERTICAL
    }

    public enum UpdateMode {
        BLOCKING,
        LATEST_CAMERA_IMAGE
    }

    public enum FocusMode {
        FIXED,
        AUTO
    }

    @Nullable private AugmentedImageDatabase augmentedImageDatabase;
    private PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;
    private UpdateMode updateMode = UpdateMode.BLOCKING;
    private FocusMode focusMode = FocusMode.FIXED;

    public Config(Session session) {
    }

    Config(Config other) {
        augmentedImageDatabase = other.augmentedImageDatabase;
        planeFindingMode = other.planeFindingMode;
        updateMode = other.updateMode;
        focusMode = other.focusMode;
    }

    public AugmentedImageDatabase getAugmentedImageDatabase() {
        return augmentedImageDatabase;
    }

    public void setAugmentedImageDatabase(@Nullable AugmentedImageDatabase augmentedImageDatabase) {
        this.augmentedImageDatabase = augmentedImageDatabase;
    }

    public PlaneFindingMode getPlaneFindingMode() {
        return planeFindingMode;
    }

    public void setPlaneFindingMode(PlaneFindingMode planeFindingMode) {
        this.planeFindingMode = planeFindingMode;
    }

    public UpdateMode getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode;
    }

    public FocusMode getFocusMode() {
        return focusMode;
    }

    public void setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
    }
}
