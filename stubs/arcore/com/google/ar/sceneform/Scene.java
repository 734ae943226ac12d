// Stand-in for Sceneform's com.google.ar.sceneform.Scene: the root of the node tree and its camera.
package com.google.ar.sceneform;

public class Scene extends NodeParent {
    private final Camera camera = new Camera();

    Scene() {
        camera.setParent(this);
    }

    public Camera getCamera() {
        return camera;
    }
}
