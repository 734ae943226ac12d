// Stand-in for ARCore's com.google.ar.core.Anchor: a fixed pose the session keeps until it is
// detached.
package com.google.ar.core;

public class Anchor {
    private final Session session;
    private final Pose pose;

    Anchor(Session session, Pose pose) {
        this.session = session;
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    public void detach() {
        session.removeAnchor(this);
    }
}
