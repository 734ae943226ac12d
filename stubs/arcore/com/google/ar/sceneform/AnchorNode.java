// Stand-in for Sceneform's com.google.ar.sceneform.AnchorNode: a node placed at an ARCore anchor.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

public class AnchorNode extends Node {
    private final Anchor anchor;

    public AnchorNode(Anchor anchor) {
        this.anchor = anchor;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    @Override
    public Vector3 getWorldPosition() {
        Pose pose = anchor.getPose();
        return new Vector3(pose.tx(), pose.ty(), pose.tz());
    }

    @Override
    public Quaternion getWorldRotation() {
        Pose pose = anchor.getPose();
        return new Quaternion(pose.qx(), pose.qy(), pose.qz(), pose.qw());
    }
}
