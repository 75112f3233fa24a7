// Stand-in for the Sceneform fork's Node: a transform in the scene graph with real composition and activation.
package pro.lanvario.ar.sceneform;

import android.view.MotionEvent;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import pro.lanvario.ar.sceneform.collision.Ray;
import pro.lanvario.ar.sceneform.math.Quaternion;
import pro.lanvario.ar.sceneform.math.Vector3;
import pro.lanvario.ar.sceneform.rendering.Renderable;

/**
 * The local transform is composed with the parents' (position, rotation, scale) for world values. A node is active
 * while it is enabled and attached to a scene through active parents, and gets onActivate/onDeactivate and
 * lifecycle callbacks on those changes.
 */
public class Node extends NodeParent {

    public interface OnTapListener {
        void onTap(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    public interface LifecycleListener {
        void onActivated(Node node);

        void onUpdated(Node node, FrameTime frameTime);

        void onDeactivated(Node node);
    }

    private String name = "Node";
    @Nullable private NodeParent parent;
    @Nullable private Scene scene;
    private final Vector3 localPosition = Vector3.zero();
    private final Quaternion localRotation = Quaternion.identity();
    private final Vector3 localScale = Vector3.one();
    private boolean enabled = true;
    private boolean active;
    @Nullable private Renderable renderable;
    @Nullable private OnTapListener onTapListener;
    private final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();

    public Node() {
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /** The parent node; null when the node is a direct child of the scene or detached. */
    @Nullable
    public final Node getParent() {
        return parent instanceof Node ? (Node) parent : null;
    }

    /** Attaches this node under parent (a Scene or a Node), or detaches it with null. */
    public void setParent(@Nullable NodeParent parent) {
        if (parent == this.parent) {
            return;
        }
        if (parent instanceof Node && ((Node) parent).isSelfOrDescendantOf(this)) {
            throw new IllegalArgumentException("Cannot make a node a child of itself or of its descendants.");
        }
        if (this.parent != null) {
            this.parent.removeChildInternal(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.addChildInternal(this);
        }
        setSceneRecursively(parent == null ? null : parent.sceneForChildren());
        updateActiveStatusRecursively();
    }

    @Nullable
    public final Scene getScene() {
        return scene;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateActiveStatusRecursively();
    }

    public final boolean isActive() {
        return active;
    }

    @Nullable
    public Renderable getRenderable() {
        return renderable;
    }

    public void setRenderable(@Nullable Renderable renderable) {
        this.renderable = renderable;
    }

    public void setOnTapListener(@Nullable OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    public void addLifecycleListener(LifecycleListener lifecycleListener) {
        if (!lifecycleListeners.contains(lifecycleListener)) {
            lifecycleListeners.add(lifecycleListener);
        }
    }

    public void removeLifecycleListener(LifecycleListener lifecycleListener) {
        lifecycleListeners.remove(lifecycleListener);
    }

    /** Called when the node becomes active. */
    public void onActivate() {
    }

    /** Called when the node stops being active. */
    public void onDeactivate() {
    }

    /** Called once per frame while the node is active. */
    public void onUpdate(FrameTime frameTime) {
    }

    @Override
    @Nullable
    public Node findByName(String name) {
        if (name != null && name.equals(this.name)) {
            return this;
        }
        return super.findByName(name);
    }

    // Local transform

    public final Vector3 getLocalPosition() {
        return new Vector3(localPosition);
    }

    public void setLocalPosition(Vector3 position) {
        localPosition.set(position);
    }

    public final Quaternion getLocalRotation() {
        return new Quaternion(localRotation);
    }

    public void setLocalRotation(Quaternion rotation) {
        Quaternion normalized = rotation.normalized();
        localRotation.set(normalized.x, normalized.y, normalized.z, normalized.w);
    }

    public final Vector3 getLocalScale() {
        return new Vector3(localScale);
    }

    public void setLocalScale(Vector3 scale) {
        localScale.set(scale);
    }

    // World transform

    public final Vector3 getWorldPosition() {
        Node parentNode = getParent();
        return parentNode == null ? new Vector3(localPosition) : parentNode.localToWorldPoint(localPosition);
    }

    public void setWorldPosition(Vector3 position) {
        Node parentNode = getParent();
        setLocalPosition(parentNode == null ? position : parentNode.worldToLocalPoint(position));
    }

    public final Quaternion getWorldRotation() {
        Node parentNode = getParent();
        return parentNode == null
                ? new Quaternion(localRotation)
                : Quaternion.multiply(parentNode.getWorldRotation(), localRotation);
    }

    public void setWorldRotation(Quaternion rotation) {
        Node parentNode = getParent();
        setLocalRotation(parentNode == null
                ? rotation
                : Quaternion.multiply(parentNode.getWorldRotation().inverted(), rotation));
    }

    public final Vector3 getWorldScale() {
        Node parentNode = getParent();
        if (parentNode == null) {
            return new Vector3(localScale);
        }
        Vector3 parentScale = parentNode.getWorldScale();
        return new Vector3(parentScale.x * localScale.x, parentScale.y * localScale.y, parentScale.z * localScale.z);
    }

    public void setWorldScale(Vector3 scale) {
        Node parentNode = getParent();
        if (parentNode == null) {
            setLocalScale(scale);
            return;
        }
        Vector3 parentScale = parentNode.getWorldScale();
        setLocalScale(new Vector3(divide(scale.x, parentScale.x), divide(scale.y, parentScale.y),
                divide(scale.z, parentScale.z)));
    }

    /** The node's backward direction (+Z) in world space. */
    public final Vector3 getBack() {
        return Quaternion.rotateVector(getWorldRotation(), Vector3.back());
    }

    /** The node's forward direction (-Z) in world space. */
    public final Vector3 getForward() {
        return Quaternion.rotateVector(getWorldRotation(), Vector3.forward());
    }

    /** Maps a point from this node's local space to world space. */
    public final Vector3 localToWorldPoint(Vector3 point) {
        Vector3 scaled = new Vector3(point.x * localScale.x, point.y * localScale.y, point.z * localScale.z);
        Vector3 inParent = Vector3.add(Quaternion.rotateVector(localRotation, scaled), localPosition);
        Node parentNode = getParent();
        return parentNode == null ? inParent : parentNode.localToWorldPoint(inParent);
    }

    /** Maps a point from world space to this node's local space. */
    public final Vector3 worldToLocalPoint(Vector3 point) {
        Node parentNode = getParent();
        Vector3 inParent = parentNode == null ? new Vector3(point) : parentNode.worldToLocalPoint(point);
        Vector3 unrotated = Quaternion.inverseRotateVector(localRotation, Vector3.subtract(inParent, localPosition));
        return new Vector3(divide(unrotated.x, localScale.x), divide(unrotated.y, localScale.y),
                divide(unrotated.z, localScale.z));
    }

    // Scene graph internals

    @Override
    @Nullable
    final Scene sceneForChildren() {
        return scene;
    }

    @Override
    final boolean isActiveForChildren() {
        return active;
    }

    @Nullable
    final OnTapListener getOnTapListener() {
        return onTapListener;
    }

    final void dispatchUpdate(FrameTime frameTime) {
        if (!active) {
            return;
        }
        onUpdate(frameTime);
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onUpdated(this, frameTime);
        }
    }

    /** Distance along ray to this node's collision sphere, or -1 when the ray misses it. */
    final float intersect(Ray ray) {
        // This stub tests a sphere around the renderable's collision center, scaled by the largest
        // world-scale axis, whereas Sceneform tests the renderable's collision shape, which by
        // default is a box taken from the model bounds.
        Renderable shown = renderable;
        if (!active || shown == null) {
            return -1f;
        }
        Vector3 center = localToWorldPoint(shown.getCollisionCenter());
        Vector3 scale = getWorldScale();
        float maxScale = Math.max(Math.abs(scale.x), Math.max(Math.abs(scale.y), Math.abs(scale.z)));
        float radius = shown.getCollisionRadius() * maxScale;
        Vector3 toCenter = Vector3.subtract(center, ray.getOrigin());
        float along = Vector3.dot(toCenter, ray.getDirection());
        float distanceSquared = toCenter.lengthSquared() - along * along;
        float radiusSquared = radius * radius;
        if (distanceSquared > radiusSquared) {
            return -1f;
        }
        float halfChord = (float) Math.sqrt(radiusSquared - distanceSquared);
        float near = along - halfChord;
        float far = along + halfChord;
        if (far < 0f) {
            return -1f;
        }
        return near >= 0f ? near : 0f;
    }

    private boolean isSelfOrDescendantOf(Node ancestor) {
        for (Node node = this; node != null; node = node.getParent()) {
            if (node == ancestor) {
                return true;
            }
        }
        return false;
    }

    private void setSceneRecursively(@Nullable Scene scene) {
        this.scene = scene;
        for (Node child : new ArrayList<>(getChildren())) {
            child.setSceneRecursively(scene);
        }
    }

    private void updateActiveStatusRecursively() {
        boolean shouldBeActive = enabled && scene != null && parent != null && parent.isActiveForChildren();
        if (shouldBeActive != active) {
            active = shouldBeActive;
            if (shouldBeActive) {
                onActivate();
                for (LifecycleListener listener : lifecycleListeners) {
                    listener.onActivated(this);
                }
            } else {
                onDeactivate();
                for (LifecycleListener listener : lifecycleListeners) {
                    listener.onDeactivated(this);
                }
            }
        }
        for (Node child : new ArrayList<>(getChildren())) {
            child.updateActiveStatusRecursively();
        }
    }

    private static float divide(float value, float divisor) {
        return divisor == 0f ? 0f : value / divisor;
    }
}
