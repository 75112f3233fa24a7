// Stand-in for the Sceneform fork's BaseArFragment: a fragment that holds an ArSceneView and its ARCore session.
package pro.lanvario.ar.sceneform.ux;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.UnavailableException;
import pro.lanvario.ar.sceneform.ArSceneView;
import pro.lanvario.ar.sceneform.HitTestResult;

/**
 * onResume creates and configures the ARCore session on first use and resumes the view; a tap that hits no node
 * but a tracked plane goes to the OnTapArPlaneListener. A session that cannot be created is only logged: this base
 * has no overridable session-exception hook.
 */
public abstract class BaseArFragment extends Fragment {
    private static final String TAG = "BaseArFragment";

    public interface OnTapArPlaneListener {
        void onTapPlane(HitResult hitResult, Plane plane, MotionEvent motionEvent);
    }

    private ArSceneView arSceneView;
    private PlaneDiscoveryController planeDiscoveryController;
    @Nullable private OnTapArPlaneListener onTapArPlaneListener;
    private float downX;
    private float downY;
    private boolean tapPossible;

    public ArSceneView getArSceneView() {
        return arSceneView;
    }

    public PlaneDiscoveryController getPlaneDiscoveryController() {
        return planeDiscoveryController;
    }

    public void setOnTapArPlaneListener(@Nullable OnTapArPlaneListener onTapArPlaneListener) {
        this.onTapArPlaneListener = onTapArPlaneListener;
    }

    /** The configuration a newly created session starts with. */
    protected abstract Config getSessionConfiguration(Session session);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        arSceneView = new ArSceneView(inflater.getContext());
        root.addView(arSceneView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // In this stub the hint is a blank View with no content, whereas Sceneform's
        // BaseArFragment inflates an animated hand-motion hint here.
        View instructionView = new View(inflater.getContext());
        root.addView(instructionView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        planeDiscoveryController = new PlaneDiscoveryController(instructionView);
        arSceneView.getScene().addOnPeekTouchListener(this::peekTouch);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (arSceneView == null) {
            return;
        }
        // This stub creates the Session at once, while Sceneform's BaseArFragment first asks for
        // the camera permission and checks ARCore installation through ArCoreApk.
        if (arSceneView.getSession() == null) {
            try {
                Session session = new Session(requireActivity());
                session.configure(getSessionConfiguration(session));
                arSceneView.setupSession(session);
            } catch (UnavailableException e) {
                Log.e(TAG, "Failed to create AR session", e);
                return;
            }
        }
        arSceneView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (arSceneView != null) {
            arSceneView.pause();
        }
    }

    @Override
    public void onDestroy() {
        if (arSceneView != null) {
            arSceneView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Here peeked touches only feed the plane-tap check, while Sceneform's BaseArFragment also
     * passes each one to its TransformationSystem so that nodes can be dragged, rotated and
     * scaled.
     */
    private void peekTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        int slop = ViewConfiguration.get(arSceneView.getContext()).getScaledTouchSlop();
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                tapPossible = hitTestResult.getNode() == null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(motionEvent.getX() - downX, motionEvent.getY() - downY) > slop) {
                    tapPossible = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tapPossible && hitTestResult.getNode() == null
                        && Math.hypot(motionEvent.getX() - downX, motionEvent.getY() - downY) <= slop) {
                    tapPlane(motionEvent);
                }
                tapPossible = false;
                break;
            default:
                tapPossible = false;
                break;
        }
    }

    private void tapPlane(MotionEvent motionEvent) {
        Frame frame = arSceneView.getArFrame();
        OnTapArPlaneListener listener = onTapArPlaneListener;
        if (frame == null || listener == null || frame.getCamera().getTrackingState() != TrackingState.TRACKING) {
            return;
        }
        for (HitResult hit : frame.hitTest(motionEvent)) {
            if (hit.getTrackable() instanceof Plane) {
                Plane plane = (Plane) hit.getTrackable();
                if (plane.getTrackingState() == TrackingState.TRACKING && plane.isPoseInPolygon(hit.getHitPose())) {
                    listener.onTapPlane(hit, plane, motionEvent);
                    return;
                }
            }
        }
    }
}
