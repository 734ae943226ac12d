// Stand-in for Sceneform's com.google.ar.sceneform.Camera: the scene's camera node, which the
// ArSceneView moves to the device pose of each frame.
package com.google.ar.sceneform;

public class Camera extends Node {
    Camera() {
    }
}
