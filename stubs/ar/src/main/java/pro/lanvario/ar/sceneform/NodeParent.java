// Stand-in for the Sceneform fork's NodeParent: something that holds child nodes (a Scene or a Node).
package pro.lanvario.ar.sceneform;

import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NodeParent {
    private final ArrayList<Node> children = new ArrayList<>();
    private final List<Node> unmodifiableChildren = Collections.unmodifiableList(children);

    NodeParent() {
    }

    /** A live, read-only view of the children. */
    public final List<Node> getChildren() {
        return unmodifiableChildren;
    }

    /** Moves child here from any previous parent; its local transform is kept. */
    public final void addChild(Node child) {
        child.setParent(this);
    }

    public final void removeChild(Node child) {
        if (children.contains(child)) {
            child.setParent(null);
        }
    }

    /** The first node with this name, depth first. */
    @Nullable
    public Node findByName(String name) {
        for (Node child : new ArrayList<>(children)) {
            Node found = child.findByName(name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    void addChildInternal(Node child) {
        children.add(child);
    }

    void removeChildInternal(Node child) {
        children.remove(child);
    }

    /** The scene that children of this parent belong to, if any. */
    @Nullable
    abstract Scene sceneForChildren();

    /** Whether children of this parent may be active. */
    abstract boolean isActiveForChildren();

    /** This parent's descendants, depth first. */
    void collectDescendants(List<Node> out) {
        for (Node child : children) {
            out.add(child);
            child.collectDescendants(out);
        }
    }
}
