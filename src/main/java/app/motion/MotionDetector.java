/*
 * Detects whether the device is moving from linear-acceleration readings. A sensor callback queues
 * each reading under a lock. Each periodic update swaps that queue out, appends the readings'
 * magnitudes and timestamps, extends a centred moving average, then slides a window over the
 * magnitudes and compares its standard deviation with a threshold. A change of state flips the
 * static moving flag, which WifiLocator reads, and notifies listeners. All analysis lists are
 * cleared once more than 500 magnitudes build up.
 */
package app.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.common.AppConfig;
import app.common.GeometryUtils;
import app.tracking.PeriodicTask;
import app.wifi.model.SignalSample;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MotionDetector extends PeriodicTask {
    /**
     * Shared by every instance and read by WifiLocator.locate; it is written only on a change of
     * state, and reset does not clear it, so the last state carries over a buffer reset.
     */
    public static AtomicBoolean moving = new AtomicBoolean(false);
    /**
     * Standard deviation of magnitudes above which a window counts as moving.
     */
    private final double activeThreshold;
    /**
     * Full window length in seconds; detectMotion turns half of it into a sample count.
     */
    private final double windowSeconds;
    /**
     * Guards pendingSamples, which the sensor callback fills while update and pause take or clear
     * it.
     */
    private final Object bufferLock = new Object();
    private SensorManager sensorManager;
    /**
     * Nanosecond timestamp of the first sample since the last reset; Long.MIN_VALUE means none
     * yet.
     */
    private long startTime;
    private List<SignalSample> pendingSamples = new ArrayList();
    private List<Double> magnitudes = new ArrayList();
    private List<Double> smoothed = new ArrayList();
    private List<Long> timestamps = new ArrayList();
    private List<Integer> indexes = new ArrayList();
    /**
     * Index into magnitudes where detectMotion resumes on the next update: the first sample whose
     * window was not yet complete.
     */
    private int motionIndex;
    /**
     * The same resume point, kept separately for smooth.
     */
    private int smoothIndex;
    private List<MotionListener> listeners = new ArrayList();
    private SensorCollector sensorListener;
    private boolean running = false;

    /**
     * Threshold and window are read from AppConfig once here, so later configuration changes are
     * not seen by this instance.
     */
    public MotionDetector(Context context) {
        super(100);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new SensorCollector();
        activeThreshold = AppConfig.filterParams.walkingStdThreshold;
        windowSeconds = AppConfig.filterParams.walkingStdWindowSec;
    }

    /**
     * Puts all analysis state back to empty so both resume indices restart at zero; the moving
     * flag and the listeners are left as they are.
     */
    private void reset() {
        startTime = Long.MIN_VALUE;
        motionIndex = 0;
        smoothIndex = 0;
        magnitudes.clear();
        smoothed.clear();
        timestamps.clear();
        indexes.clear();
        synchronized (bufferLock) {
            pendingSamples.clear();
        }
    }

    /**
     * Appends to smoothed the mean of magnitudes from i - 7 to i + 7, clipping the start at zero,
     * and stops at the first index whose window would run past the end, saving it in smoothIndex.
     * Example: with 20 magnitudes, indices up to 13 are averaged and smoothIndex becomes 14.
     */
    private List<SamplePoint> smooth() {
        int sz = 7;
        List<SamplePoint> ret = new ArrayList<>();
        for (int i = smoothIndex; i < magnitudes.size(); i++) {
            int a = Math.max(i - sz, 0);
            int b = i + sz;
            if (b > magnitudes.size()) {
                smoothIndex = i;
                return ret;
            }
            double avg = GeometryUtils.mean(magnitudes, a, b);
            smoothed.add(avg);
            // Seconds since startTime, because sensor timestamps are in nanoseconds.
            double tt = (timestamps.get(i)-startTime)/1e9;
            SamplePoint point = new SamplePoint(null, Double.NaN, avg, Double.NaN, Double.NaN, tt);
            ret.add(point);
        }
        return ret;
    }

    /**
     * Slides a window of n samples on either side over each new magnitude and flags motion when
     * its standard deviation exceeds activeThreshold. Listeners are told only on a change of
     * state, not for every window.
     */
    private List<SamplePoint> detectMotion() {
        List<SamplePoint> ret = new ArrayList<>();
        if (magnitudes.isEmpty() || motionIndex == magnitudes.size()) {
            return ret;
        }
        // Half of the window, at 50 samples per second
        int n = (int) (windowSeconds / 2.0 * 50.0);
        for (int i = motionIndex; i < magnitudes.size(); i++) {
            int a = Math.max(i - n, 0);
            int b = i + n;
            // A window that would reach past the newest sample waits for more data; the index is
            // saved so the next update resumes there.
            if (b > magnitudes.size()) {
                motionIndex = i;
                break;
            }
            double std = GeometryUtils.stdDev(magnitudes, a, b);
            boolean mState = moving.get();
            // A window above the threshold also yields a point holding that raw magnitude; a
            // window at or below it ends motion only if the flag was set.
            if (std > activeThreshold) {
                double tt = (timestamps.get(i)-startTime)/1e9;
                SamplePoint point = new SamplePoint(null, Double.NaN, Double.NaN, magnitudes.get(i), Double.NaN, tt);
                ret.add(point);
                if (!mState) {
                    moving.set(true);
                    for (MotionListener listener : listeners) {
                        listener.onMoving();
                    }
                }
            } else if (mState) {
                moving.set(false);
                for (MotionListener listener : listeners) {
                    listener.onStill();
                }
            }
        }
        return ret;
    }

    @Override
    public void stop() {
        pause();
        super.stop();
    }

    /**
     * Runs on each PeriodicTask tick. It takes the pending readings, and then smoothing and motion
     * detection each pick up from their own saved index.
     */
    @Override
    protected void update() {
        List<SignalSample> nb;
        synchronized (bufferLock) {
            // Swapping in a fresh list keeps the lock held only briefly; readings that arrive
            // afterwards go into the new list for the next tick.
            nb = pendingSamples;
            pendingSamples = new ArrayList<>();
        }
        if (nb.isEmpty()) {
            return;
        }

        List<SamplePoint> smoothPts = new ArrayList<>();
        addSamples(nb);
        smooth();
        smoothPts.addAll(detectMotion());

        // Caps memory: after 500 magnitudes, about ten seconds at 50 per second, everything
        // restarts and the next window begins from an empty history.
        if (magnitudes.size() > 500) {
            reset();
        }
    }

    @Override
    public void start() {
        // Repeated starts are no-ops until pause clears running.
        if (running)
            return;
        // reset runs before the listener is registered, so no magnitude from an earlier run mixes
        // with the new ones.
        running = true;
        reset();
        Sensor linearAccel = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // The last argument is the sampling period in microseconds: 20000 µs gives the 50 readings
        // per second that detectMotion assumes.
        sensorManager.registerListener(sensorListener, linearAccel, 20000);
        super.start();
    }

    @Override
    public void pause() {
        if (!running)
            return;
        // The buffer is cleared after the listener is unregistered, so readings queued before the
        // pause are dropped instead of being seen by a later update.
        running = false;
        super.pause();
        sensorManager.unregisterListener(sensorListener);
        synchronized (bufferLock) {
            pendingSamples.clear();
        }
    }

    /**
     * Converts each reading to the length of its three-component vector and stores it with its
     * timestamp; for example, components 3, 4 and 0 give 5. The first reading after a reset sets
     * startTime.
     */
    private List<SamplePoint> addSamples(List<SignalSample> nb) {
        List<SamplePoint> ret = new ArrayList<>();
        for (SignalSample sample : nb) {
            double mag = Math.sqrt(sample.valueAt(0) * sample.valueAt(0)
                    + sample.valueAt(1) * sample.valueAt(1) + sample.valueAt(2) * sample.valueAt(2));
            long ts = sample.timestamp;
            magnitudes.add(mag);
            timestamps.add(ts);
            if (startTime == Long.MIN_VALUE)
                startTime = ts;
            double tt = (ts-startTime)/1e9;
            SamplePoint point = new SamplePoint(sample, mag, Double.NaN, Double.NaN, Double.NaN, tt);
            ret.add(point);
        }
        return ret;
    }

    /**
     * Copies the first three values and the event timestamp out of each event, then queues the
     * sample under bufferLock.
     */
    private class SensorCollector implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            SignalSample sample = new SignalSample();
            sample.values = new float[]{event.values[0], event.values[1], event.values[2]};
            sample.timestamp = event.timestamp;
            synchronized (bufferLock) {
                pendingSamples.add(sample);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
