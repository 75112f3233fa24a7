// Stand-in for the Sceneform fork's ArSceneView: a SceneView driven by an ARCore session.
package pro.lanvario.ar.sceneform;

import android.content.Context;
import android.util.AttributeSet;
import androidx.annotation.Nullable;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.SessionPausedException;
import pro.lanvario.ar.sceneform.math.Quaternion;
import pro.lanvario.ar.sceneform.math.Vector3;
import pro.lanvario.ar.sceneform.rendering.PlaneRenderer;

/** Each frame takes the session's next Frame and moves the scene camera to the device camera pose. */
public class ArSceneView extends SceneView {
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    @Nullable private Session session;
    @Nullable private Frame arFrame;

    public ArSceneView(Context context) {
        super(context);
    }

    public ArSceneView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupSession(Session session) {
        this.session = session;
        if (getWidth() > 0 && getHeight() > 0) {
            // Rotation is passed as 0 here, whereas Sceneform passes the display's current
            // rotation.
            session.setDisplayGeometry(0, getWidth(), getHeight());
        }
    }

    @Nullable
    public Session getSession() {
        return session;
    }

    /** The frame of the latest update; null before the first one. */
    @Nullable
    public Frame getArFrame() {
        return arFrame;
    }

    public PlaneRenderer getPlaneRenderer() {
        return planeRenderer;
    }

    @Override
    public void resume() {
        if (session != null) {
            session.resume();
        }
        super.resume();
    }

    @Override
    public void pause() {
        super.pause();
        if (session != null) {
            session.pause();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (session != null) {
            session.close();
        }
    }

    @Override
    protected void onBeginFrame(long frameTimeNanos) {
        Session current = session;
        if (current == null) {
            return;
        }
        Frame frame;
        try {
            frame = current.update();
        } catch (SessionPausedException e) {
            return;
        }
        arFrame = frame;
        Pose pose = frame.getCamera().getPose();
        getScene().getCamera().updateTrackedPose(
                new Vector3(pose.tx(), pose.ty(), pose.tz()),
                new Quaternion(pose.qx(), pose.qy(), pose.qz(), pose.qw()));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (session != null && width > 0 && height > 0) {
            session.setDisplayGeometry(0, width, height);
        }
    }
}
