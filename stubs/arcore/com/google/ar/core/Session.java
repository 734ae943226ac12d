// Stand-in for ARCore's com.google.ar.core.Session. There is no camera: the device pose is set
// from outside (setDevicePose) so a run can move the device; update() hands it out as a tracked
// Frame while the session is resumed.
package com.google.ar.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Session {
    private final List<Anchor> anchors = new ArrayList<>();
    private Config config;
    private boolean resumed = false;
    private Pose devicePose = Pose.IDENTITY;

    public Session(Context context) {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(context);
        if (availability != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            throw new IllegalStateException("ARCore not installed: " + availability);
        }
    }

    public void configure(Config config) {
        this.config = config;
    }

    public void resume() {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public Frame update() {
        if (!resumed) {
            throw new IllegalStateException("Session is paused");
        }
        return new Frame(devicePose, TrackingState.TRACKING);
    }

    public Anchor createAnchor(Pose pose) {
        Anchor anchor = new Anchor(this, pose);
        anchors.add(anchor);
        return anchor;
    }

    void removeAnchor(Anchor anchor) {
        anchors.remove(anchor);
    }

    public Collection<Anchor> getAllAnchors() {
        return new ArrayList<>(anchors);
    }

    /** Stand-in only: where the device now is. */
    public void setDevicePose(Pose pose) {
        devicePose = pose;
    }
}
