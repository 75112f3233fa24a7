// Stand-in for the Sceneform fork's Scene: root of the node tree, with camera, update listeners, hit tests and taps.
package pro.lanvario.ar.sceneform;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import pro.lanvario.ar.sceneform.collision.Ray;

/** The root of the node tree: its camera, per-frame update listeners, hit tests against the nodes' renderables and tap dispatch to nodes. */
public class Scene extends NodeParent {

    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    public interface OnPeekTouchListener {
        void onPeekTouch(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    private final SceneView view;
    private final Camera camera;
    private final List<OnUpdateListener> onUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<OnPeekTouchListener> onPeekTouchListeners = new CopyOnWriteArrayList<>();
    private float downX;
    private float downY;
    private boolean tapPossible;

    public Scene(SceneView view) {
        this.view = view;
        this.camera = new Camera(this);
        addChild(camera);
    }

    public SceneView getView() {
        return view;
    }

    public Camera getCamera() {
        return camera;
    }

    public void addOnUpdateListener(OnUpdateListener onUpdateListener) {
        if (!onUpdateListeners.contains(onUpdateListener)) {
            onUpdateListeners.add(onUpdateListener);
        }
    }

    public void removeOnUpdateListener(OnUpdateListener onUpdateListener) {
        onUpdateListeners.remove(onUpdateListener);
    }

    public void addOnPeekTouchListener(OnPeekTouchListener onPeekTouchListener) {
        if (!onPeekTouchListeners.contains(onPeekTouchListener)) {
            onPeekTouchListeners.add(onPeekTouchListener);
        }
    }

    public void removeOnPeekTouchListener(OnPeekTouchListener onPeekTouchListener) {
        onPeekTouchListeners.remove(onPeekTouchListener);
    }

    /** The nearest node under the touch; the result's node is null when nothing is hit. */
    public HitTestResult hitTest(MotionEvent motionEvent) {
        ArrayList<HitTestResult> results = hitTestAll(motionEvent);
        return results.isEmpty() ? new HitTestResult() : results.get(0);
    }

    public ArrayList<HitTestResult> hitTestAll(MotionEvent motionEvent) {
        return hitTestAll(camera.screenPointToRay(motionEvent.getX(), motionEvent.getY()));
    }

    /** Every active node with a renderable that the ray meets, nearest first. */
    public ArrayList<HitTestResult> hitTestAll(Ray ray) {
        ArrayList<HitTestResult> results = new ArrayList<>();
        for (Node node : descendants()) {
            // Each node tests the ray through its own intersect, on a fresh walk of the whole tree
            // every call, whereas Sceneform raycasts against the colliders kept in its collision
            // system.
            float distance = node.intersect(ray);
            if (distance >= 0f) {
                results.add(new HitTestResult(node, distance, ray.getPoint(distance)));
            }
        }
        Collections.sort(results, (a, b) -> Float.compare(a.getDistance(), b.getDistance()));
        return results;
    }

    @Override
    @Nullable
    final Scene sceneForChildren() {
        return this;
    }

    @Override
    final boolean isActiveForChildren() {
        return true;
    }

    /** Runs one frame: update listeners, then every active node. */
    void dispatchUpdate(FrameTime frameTime) {
        for (OnUpdateListener listener : onUpdateListeners) {
            listener.onUpdate(frameTime);
        }
        for (Node node : descendants()) {
            node.dispatchUpdate(frameTime);
        }
    }

    /** Peek listeners see every event; a tap (down and up without moving) goes to the tapped node. */
    void onTouchEvent(MotionEvent motionEvent) {
        HitTestResult hit = hitTest(motionEvent);
        for (OnPeekTouchListener listener : onPeekTouchListeners) {
            listener.onPeekTouch(hit, motionEvent);
        }
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                tapPossible = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(motionEvent.getX() - downX, motionEvent.getY() - downY) > slop) {
                    tapPossible = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tapPossible && Math.hypot(motionEvent.getX() - downX, motionEvent.getY() - downY) <= slop) {
                    dispatchTap(hit, motionEvent);
                }
                tapPossible = false;
                break;
            default:
                tapPossible = false;
                break;
        }
    }

    private void dispatchTap(HitTestResult hit, MotionEvent motionEvent) {
        for (Node node = hit.getNode(); node != null; node = node.getParent()) {
            Node.OnTapListener listener = node.getOnTapListener();
            if (listener != null) {
                listener.onTap(hit, motionEvent);
                return;
            }
        }
    }

    private List<Node> descendants() {
        List<Node> nodes = new ArrayList<>();
        collectDescendants(nodes);
        return nodes;
    }
}
