// Stand-in for ARCore's com.google.ar.core.Frame: what Session.update saw, the device pose and
// its tracking state at that moment.
package com.google.ar.core;

public class Frame {
    private final Pose devicePose;
    private final Camera camera;

    Frame(Pose devicePose, TrackingState trackingState) {
        this.devicePose = devicePose;
        this.camera = new Camera(devicePose, trackingState);
    }

    public Camera getCamera() {
        return camera;
    }

    public Pose getAndroidSensorPose() {
        return devicePose;
    }
}
