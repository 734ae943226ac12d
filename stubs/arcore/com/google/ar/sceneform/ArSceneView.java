// Stand-in for Sceneform's com.google.ar.sceneform.ArSceneView: a view holding the ARCore session
// and the scene. Nothing is drawn; getArFrame() updates the session and moves the scene camera
// to the device pose.
package com.google.ar.sceneform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

public class ArSceneView extends SurfaceView {
    private final Scene scene = new Scene();
    private Session session;
    private boolean resumed = false;

    public ArSceneView(Context context) {
        super(context);
    }

    public ArSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public Scene getScene() {
        return scene;
    }

    public void resume() {
        if (session != null) {
            session.resume();
            resumed = true;
        }
    }

    public void pause() {
        if (session != null) {
            session.pause();
        }
        resumed = false;
    }

    public void destroy() {
        pause();
        session = null;
    }

    /** The latest frame, or null while no session runs. */
    public Frame getArFrame() {
        if (session == null || !resumed) {
            return null;
        }
        Frame frame = session.update();
        Pose pose = frame.getCamera().getPose();
        scene.getCamera().setLocalPosition(new Vector3(pose.tx(), pose.ty(), pose.tz()));
        scene.getCamera().setLocalRotation(new Quaternion(pose.qx(), pose.qy(), pose.qz(), pose.qw()));
        return frame;
    }
}
