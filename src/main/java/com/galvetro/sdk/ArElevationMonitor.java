/*
 * Judges whether the device height, read from the AR camera's world y position, has stayed within
 * 0.45 m over about five seconds. start clears the samples and posts a SampleTask to the main
 * looper. Each run records a sample while the camera is tracking, drops samples older than 5000 ms
 * and reposts itself 100 ms later. stop ends the chain at its next run, and sequence lets a chain
 * from an earlier start end itself.
 */
package com.galvetro.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.ar.core.Frame;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.math.Vector3;

import java.util.ArrayDeque;

/**
 * Concrete implementation for AR augmented experiences
 */
class ArElevationMonitor implements ElevationMonitor {
    private class Sample {
        public long timestampMs;
        public float heightMeters;
    }
    private ArSceneView arSceneView;
    private Handler handler;
    private boolean sampling = false;
    private int sequence = 0;
    private ArrayDeque<Sample> samples = new ArrayDeque<>();

    private final Object lock = new Object();

    public ArElevationMonitor(ArSceneView arSceneView) {
        this.arSceneView = arSceneView;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void start() {
        // A repeated start while sampling is ignored and keeps the current samples.
        if (sampling) {
            return;
        }

        synchronized (lock) {
            if (samples == null) {
                samples = new ArrayDeque<>();
            }
            samples.clear();
        }

        sampling = true;
        // Tags the new task chain so an older chain still queued quits: start (1), stop, start (2)
        // makes the task holding 1 return without reposting.
        sequence = (sequence + 1) % 100;
        handler.post(new SampleTask(sequence));
    }

    @Override
    public boolean isStable() {
        synchronized (lock) {
            // Fewer than two samples, including before any start and right after start clears
            // them, counts as stable.
            if (samples.size() < 2) {
                return true;
            }

            // Oldest minus newest height; for 1.00 m and 1.50 m the gap 0.50 is not below 0.45, so
            // the height counts as changing.
            float delta = samples.peekFirst().heightMeters - samples.peekLast().heightMeters;
            if (Math.abs(delta) < 0.45F) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void stop() {
        // Samples are kept, so isStable goes on judging the last window.
        sampling = false;
    }

    private class SampleTask implements Runnable {
        private int expectedSequence;

        public SampleTask(int expectedSequence) {
            this.expectedSequence = expectedSequence;
        }

        @Override
        public void run() {
            if (!sampling) {
                return;
            }
            if (expectedSequence != sequence) {
                return;
            }

            Frame frame = arSceneView.getArFrame();
            if (frame != null &&
                frame.getCamera().getTrackingState() == TrackingState.TRACKING) {
                //get location
                long now = SystemClock.elapsedRealtime();
                Vector3 worldPosition = arSceneView.getScene().getCamera().getWorldPosition();

                //create sample
                Sample sample = new Sample();
                sample.timestampMs = now;
                sample.heightMeters = worldPosition.y;

                //add sample, discard samples older than 5000ms
                synchronized (lock) {
                    while (!samples.isEmpty()) {
                        // Only samples strictly older than 5000 ms are dropped: at now 12000, a
                        // sample from 6900 (5100 ms old) goes and one from 7000 (5000 ms old)
                        // stays.
                        if (now - samples.peekFirst().timestampMs > 5000) {
                            samples.pollFirst();
                        } else {
                            break;
                        }
                    }
                    samples.addLast(sample);
                }
            }
            // Reposted whether or not a sample was taken, so sampling resumes once tracking
            // returns.
            handler.postDelayed(this, 100);
        }
    }
}
