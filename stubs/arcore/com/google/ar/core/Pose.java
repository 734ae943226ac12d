// Stand-in for ARCore's com.google.ar.core.Pose: a translation in metres and a rotation
// quaternion (x, y, z, w) in the session's world frame.
package com.google.ar.core;

public class Pose {
    public static final Pose IDENTITY = new Pose(new float[] {0, 0, 0}, new float[] {0, 0, 0, 1});

    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    public static Pose makeTranslation(float tx, float ty, float tz) {
        return new Pose(new float[] {tx, ty, tz}, new float[] {0, 0, 0, 1});
    }

    public float tx() { return translation[0]; }
    public float ty() { return translation[1]; }
    public float tz() { return translation[2]; }
    public float qx() { return rotation[0]; }
    public float qy() { return rotation[1]; }
    public float qz() { return rotation[2]; }
    public float qw() { return rotation[3]; }
}
