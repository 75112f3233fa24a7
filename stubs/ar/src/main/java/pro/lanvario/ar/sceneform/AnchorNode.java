// Stand-in for the Sceneform fork's AnchorNode: a node that follows an ARCore anchor's pose.
package pro.lanvario.ar.sceneform;

import androidx.annotation.Nullable;
import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;
import pro.lanvario.ar.sceneform.math.Quaternion;
import pro.lanvario.ar.sceneform.math.Vector3;

public class AnchorNode extends Node {
    @Nullable private Anchor anchor;

    public AnchorNode() {
    }

    public AnchorNode(Anchor anchor) {
        setAnchor(anchor);
    }

    @Nullable
    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(@Nullable Anchor anchor) {
        this.anchor = anchor;
        if (anchor != null) {
            followAnchor(anchor);
        }
    }

    public boolean isTracking() {
        return anchor != null && anchor.getTrackingState() == TrackingState.TRACKING;
    }

    @Override
    public void onUpdate(FrameTime frameTime) {
        super.onUpdate(frameTime);
        if (anchor != null && isTracking()) {
            followAnchor(anchor);
        }
    }

    /**
     * This stub jumps straight to the anchor pose, whereas Sceneform's AnchorNode smooths toward
     * it by default.
     */
    private void followAnchor(Anchor anchor) {
        Pose pose = anchor.getPose();
        setWorldPosition(new Vector3(pose.tx(), pose.ty(), pose.tz()));
        setWorldRotation(new Quaternion(pose.qx(), pose.qy(), pose.qz(), pose.qw()));
    }
}
