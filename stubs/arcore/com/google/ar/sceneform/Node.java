// Stand-in for Sceneform's com.google.ar.sceneform.Node: a position and rotation relative to its
// parent, an optional renderable, and the world position worked out through the parents.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {
    private NodeParent parent;
    private Vector3 localPosition = Vector3.zero();
    private Quaternion localRotation = new Quaternion();
    private Renderable renderable;

    public void setParent(NodeParent parent) {
        if (this.parent != null) {
            this.parent.removeChild(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    /** The parent node, or null when there is none or the parent is the scene. */
    public Node getParent() {
        return parent instanceof Node ? (Node) parent : null;
    }

    public void setLocalPosition(Vector3 position) {
        localPosition = new Vector3(position.x, position.y, position.z);
    }

    public Vector3 getLocalPosition() {
        // This returns the stored vector itself, so a caller changing it changes this node;
        // Sceneform's Node returns a copy.
        return localPosition;
    }

    public void setLocalRotation(Quaternion rotation) {
        localRotation = rotation.normalized();
    }

    public Quaternion getLocalRotation() {
        return localRotation;
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public Vector3 getWorldPosition() {
        Node parentNode = getParent();
        if (parentNode == null) {
            return getLocalPosition();
        }
        Vector3 offset = Quaternion.rotateVector(parentNode.getWorldRotation(), getLocalPosition());
        return Vector3.add(parentNode.getWorldPosition(), offset);
    }

    public Quaternion getWorldRotation() {
        Node parentNode = getParent();
        if (parentNode == null) {
            return getLocalRotation();
        }
        return Quaternion.multiply(parentNode.getWorldRotation(), getLocalRotation());
    }
}
