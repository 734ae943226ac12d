/*
 * Callbacks that MotionDetector fires when its moving flag turns on or off.
 */
package app.motion;

public interface MotionListener {
    void onMoving();

    void onStill();
}
