// Stand-in for Sceneform's com.google.ar.sceneform.NodeParent: holds child nodes.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NodeParent {
    private final List<Node> children = new ArrayList<>();

    public final List<Node> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Package-private here; Sceneform's addChild is public.
     */
    void addChild(Node child) {
        children.add(child);
    }

    void removeChild(Node child) {
        children.remove(child);
    }
}
