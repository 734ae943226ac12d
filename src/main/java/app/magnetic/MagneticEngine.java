/*
 * Collects magnetometer and gravity readings on sensor callbacks, and on each update pairs every
 * magnetic reading with gravity interpolated to its timestamp, rotates it into a world frame and
 * feeds the result to a LocationEstimator. Sensor callbacks only append to pending lists under
 * their locks, while update swaps those lists out and does all other work on its own thread. While
 * the shared motion flag is set, each update averages the readings aligned since the last call;
 * otherwise it emits a running average kept since the last moving update. emitLocations applies
 * readings to the estimator and passes its top locations to every registered ResultListener.
 */
package app.magnetic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.common.GeoPoint;
import app.common.Logger;
import app.motion.MotionDetector;
import app.tracking.PeriodicTask;
import app.wifi.model.FloatVector;
import app.wifi.model.PositionFix;
import app.wifi.model.TimedValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MagneticEngine extends PeriodicTask {
    /**
     * Reassigned by update while moving, so averageWindows then uses the current aligned count
     * instead of 15.
     */
    private static int windowSize = 15;
    
    private class MagneticListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events arriving while the task is not running are dropped, not queued.
            if (!isRunning()) return;
            
            // The values are copied because the framework may reuse the event's array for later
            // events.
            float[] componentsCopy = new float[3];
            componentsCopy[0] = event.values[0];
            componentsCopy[1] = event.values[1];
            componentsCopy[2] = event.values[2];
            long eventTime = event.timestamp;
            
            FloatVector sample = new FloatVector();
            sample.values = componentsCopy;
            sample.timestamp = eventTime;
            
            // Only the append runs under the lock; update takes the whole list under the same
            // lock.
            synchronized (sampleLock) {
                pendingSamples.add(sample);
            }
        }
        
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    }
    private class GravityListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Same pattern as the magnetic listener, appending to pendingGravity under
            // gravityLock.
            if (!isRunning()) return;
            
            float[] componentsCopy = new float[3];
            componentsCopy[0] = event.values[0];
            componentsCopy[1] = event.values[1];
            componentsCopy[2] = event.values[2];
            long eventTime = event.timestamp;
            
            TimedValues sample = new TimedValues();
            sample.values = componentsCopy;
            sample.timestamp = eventTime;
            
            synchronized (gravityLock) {
                pendingGravity.add(sample);
            }
        }
        
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    }
    
    private MagneticListener magneticListener;
    private GravityListener gravityListener;
    private SensorManager sensorManager;
    
    // Collections for synchronization
    private final Object sampleLock = new Object();
    private List<FloatVector> pendingSamples = new ArrayList<FloatVector>();
    /**
     * samples and gravity are touched only by update and clearPending; they carry readings that
     * still wait for alignment from one update to the next.
     */
    private List<FloatVector> samples = new ArrayList<FloatVector>();
    
    private final Object gravityLock = new Object();
    private List<TimedValues> pendingGravity = new ArrayList<TimedValues>();
    private List<TimedValues> gravity = new ArrayList<TimedValues>();
    
    /**
     * World-frame readings not yet passed to the estimator.
     */
    private List<FloatVector> aligned = new ArrayList<FloatVector>();
    private LocationEstimator estimator;
    /**
     * Set by requestReset and cleared in emitLocations, which resets the estimator before applying
     * readings.
     */
    private boolean resetRequested = false;
    /**
     * Running sum of world-frame readings while stationary, with sampleCount as its divisor;
     * cleared after each moving update emits.
     */
    private FloatVector accumulator;
    private int sampleCount = 0;

    /**
     * Drops queued and carried-over raw readings so alignment starts from fresh data; aligned and
     * the accumulator are left unchanged.
     */
    private void clearPending() {
        synchronized (sampleLock) {
            pendingSamples.clear();
        }
        samples.clear();
        
        synchronized (gravityLock) {
            pendingGravity.clear();
        }
        gravity.clear();
    }
    private void resetAccumulator() {
        sampleCount = 0;
        accumulator.values[0] = 0.0f;
        accumulator.values[1] = 0.0f;
        accumulator.values[2] = 0.0f;
    }
    /**
     * Assumes both lists are in timestamp order. Each magnetic reading is matched to the
     * consecutive gravity pair whose interval contains its time, and the search for the next
     * reading resumes from the last pair used.
     */
    private List<FloatVector> alignSamples() {
        List<FloatVector> result = new ArrayList<FloatVector>();
        
        if (samples.isEmpty() || gravity.isEmpty()) {
            return result;
        }

        int offsetGrav = 0;
        int offsetSamp;
        
        for (offsetSamp = 0; offsetSamp < samples.size(); offsetSamp++) {
            FloatVector currentSample = samples.get(offsetSamp);
            long sampleTime = currentSample.timestamp;

            // A reading older than the first gravity reading cannot be interpolated; skipping it
            // still advances offsetSamp, so it is removed at the end.
            if (sampleTime < gravity.get(offsetGrav).timestamp) {
                continue;
            }

            boolean withinRange = false;
            int rangeStart = offsetGrav;
            int rangeEnd = offsetGrav;

            // Starting with the pair (offsetGrav, offsetGrav + 1), steps forward until start time
            // <= reading time < end time.
            while (rangeEnd + 1 < gravity.size()) {
                rangeStart = rangeEnd;
                rangeEnd++;

                if (gravity.get(rangeStart).timestamp <= sampleTime && sampleTime < gravity.get(rangeEnd).timestamp) {
                    withinRange = true;
                    break;
                }
            }

            // No bracketing pair means the reading is at or after the newest gravity reading; it
            // and all later readings stay queued and are retried once more gravity arrives.
            if (!withinRange) {
                // keep the last gravity reading for the next round
                offsetGrav = rangeEnd;
                break;
            }
            offsetGrav = rangeStart;

            // Calculate interpolation factor
            TimedValues gravBefore = gravity.get(rangeStart);
            TimedValues gravAfter = gravity.get(rangeEnd);
            
            // The bracket guarantees the end time is greater than the start time, so the divisor
            // is never zero; gravity at 100 and 120 with a reading at 105 gives t = 0.25.
            float t = ((float) (sampleTime - gravBefore.timestamp)) / (gravAfter.timestamp - gravBefore.timestamp);

            // Interpolate gravity values
            float[] interpolated = new float[3];
            for (int i = 0; i < gravBefore.values.length; i++) {
                float delta = gravAfter.values[i] - gravBefore.values[i];
                interpolated[i] = gravBefore.values[i] + delta * t;
            }
            
            TimedValues synchronizedGrav = new TimedValues();
            synchronizedGrav.values = interpolated;
            synchronizedGrav.timestamp = sampleTime;
            
            // Transform magnetic field to world coordinates
            FloatVector worldFrame = rotateToWorld(currentSample, synchronizedGrav);
            // A reading whose rotation cannot be computed is consumed without output.
            if (worldFrame != null) {
                result.add(worldFrame);
            }
        }

        // Remove processed samples
        gravity.subList(0, offsetGrav).clear();
        samples.subList(0, offsetSamp).clear();

        return result;
    }
    
    public MagneticEngine(Context ctx) {
        // 500L goes to PeriodicTask, while emitLocations keeps its own 400 ms limit measured from
        // lastRunTime.
        super(500L);

        sensorManager = (SensorManager) ctx.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        
        // Register magnetometer
        Sensor magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        magneticListener = new MagneticListener();
        // The last argument is a sampling period given in microseconds.
        sensorManager.registerListener(magneticListener, magSensor, 20000); // 20ms
        
        // Register gravity sensor
        Sensor gravSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        gravityListener = new GravityListener();
        sensorManager.registerListener(gravityListener, gravSensor, 20000); // 20ms

        // The estimator reads its heatmap and neighbor files in its constructor, so they are
        // loaded once per engine.
        estimator = new LocationEstimator();

        accumulator = new FloatVector();
        accumulator.values = new float[3];
    }
    
    @Override
    protected void update() {
        List<FloatVector> swapList;
        
        // Swapping in a new list holds the lock for only two assignments; listeners then append to
        // the fresh list.
        synchronized (sampleLock) {
            swapList = pendingSamples;
            pendingSamples = new ArrayList<FloatVector>();  // Swap buffers pattern
        }
        samples.addAll(swapList);
        
        List<TimedValues> gravBuffer;
        synchronized (gravityLock) {
            gravBuffer = pendingGravity;
            pendingGravity = new ArrayList<TimedValues>();
        }
        gravity.addAll(gravBuffer);
        
        List<FloatVector> alignedBatch = alignSamples();
        aligned.addAll(alignedBatch);
        
        if (MotionDetector.moving.get()) {
            // With windowSize equal to the aligned count, chunkSize equals that count, so
            // averageWindows returns one vector averaging every reading aligned so far; 23
            // readings give one mean of 23.
            windowSize = aligned.size();
            
            if (windowSize == 0) return;
            
            int chunkSize = (aligned.size() / windowSize) * windowSize;
            List<FloatVector> windows = averageWindows(aligned.subList(0, chunkSize));
            
            emitLocations(windows);
            aligned.subList(0, chunkSize).clear();
            // A later stationary stretch starts a new running average instead of continuing an
            // older one.
            resetAccumulator();
        } else {
            // The sum carries across updates, so the average covers every reading since the last
            // moving update; x sums of 300 over 10 readings and then 100 over 5 give 400 / 15,
            // about 26.7.
            for (FloatVector sample: aligned) {
                for (int i = 0; i < accumulator.values.length; i++) {
                    accumulator.values[i] += sample.values[i];
                }
                sampleCount++;
            }
            
            // nothing accumulated yet, an average would be NaN
            if (sampleCount == 0) return;
            
            // Only values are set; the timestamp keeps its default, and emitLocations does not
            // read it.
            FloatVector averaged = new FloatVector();
            float[] avgValues = new float[3];
            avgValues[0] = accumulator.values[0] / sampleCount;
            avgValues[1] = accumulator.values[1] / sampleCount;
            avgValues[2] = accumulator.values[2] / sampleCount;
            averaged.values = avgValues;
            
            List<FloatVector> singleItem = new ArrayList<FloatVector>();
            singleItem.add(averaged);
            
            // The estimator gets this running average again on each update, so its weights keep
            // being multiplied by the similarity to it.
            emitLocations(singleItem);
            // Cleared because these readings are already counted in the accumulator.
            aligned.clear();
        }
    }
    public void requestReset() {
        resetRequested = true;
    }
    
    @Override
    public void start() {
        clearPending();
        super.start();
    }
    
    @Override
    public void pause() {
        // The reset waits for the next emitLocations, so it runs on the update thread rather than
        // the caller's.
        requestReset();
        super.pause();
    }
    
    @Override
    public void stop() {
        // Listeners are registered only in the constructor.
        sensorManager.unregisterListener(magneticListener);
        sensorManager.unregisterListener(gravityListener);
        super.stop();
    }
    
    private void emitLocations(List<FloatVector> readings) {
        if (readings.isEmpty()) return;
        
        if (resetRequested) {
            resetRequested = false;
            estimator.resetWeights();
        }
        
        for (int i = 0; i < readings.size(); i++) {
            // Checked before each reading; at 400 ms or more since lastRunTime the remaining
            // readings are skipped, but the current scores are still published.
            long elapsed = System.currentTimeMillis() - lastRunTime;
            
            if (elapsed >= 400L) {
                Logger.log("MyMagneticEngine", "Warning: Calculation time may be not enough for {@code genResultLocation()}, we need to break here. You can also give more time for calculation, or change the PAA value.");
                break;
            }
            
            FloatVector vec = readings.get(i);
            float[] vals = vec.values;
            
            // No point is attached because applySample compares fixes only through distance.
            PositionFix fix = new PositionFix(vals[0], vals[1], vals[2], null);
            
            estimator.applySample(fix);
        }
        
        Map<String, List<GeoPoint>> topLocations = estimator.topLocationsByLabel();
        
        // Each listener is called on the update thread with the same map.
        for (ResultListener l: listeners) {
            l.onLocationsReady(topLocations);
        }
    }
    
    private List<ResultListener> listeners = new ArrayList<ResultListener>();
    
    public void addListener(ResultListener listener) {
        listeners.add(listener);
    }
    
    /**
     * Averages each consecutive run of windowSize vectors, values and timestamps alike; a trailing
     * partial run is dropped, so 32 inputs with windowSize 15 give two outputs.
     */
    private List<FloatVector> averageWindows(List<FloatVector> input) {
        List<FloatVector> output = new ArrayList<FloatVector>();
        float sumX = 0, sumY = 0, sumZ = 0;
        long sumTime = 0;

        int position = 0;

        while (position < input.size()) {
            FloatVector vec = input.get(position);

            sumX += vec.values[0];
            sumY += vec.values[1];
            sumZ += vec.values[2];
            sumTime += vec.timestamp;

            position++;

            if (position % windowSize == 0) {
                // Create averaged vector
                FloatVector windowResult = new FloatVector();
                float[] windowVals = new float[3];
                
                windowVals[0] = sumX / windowSize;
                windowVals[1] = sumY / windowSize;
                windowVals[2] = sumZ / windowSize;
                windowResult.values = windowVals;
                windowResult.timestamp = sumTime / windowSize;

                output.add(windowResult);

                // Reset accumulators
                sumX = sumY = sumZ = 0;
                sumTime = 0;
            }
        }

        return output;
    }
    /**
     * Returns field magnitude, up component and north component, in that order, with the reading's
     * timestamp, or null when getRotationMatrix reports failure.
     */
    private FloatVector rotateToWorld(FloatVector sample, TimedValues gravitySnapshot) {
        FloatVector transformed = new FloatVector();
        float[] rotationMatrix = new float[9];
        float[] identity = new float[9];
        
        float[] magComponents = sample.values;

        // getRotationMatrix fills rotationMatrix with rows for the east, north and up axes and
        // returns false when gravity and field cannot define a frame, for example in free fall;
        // identity is not read afterwards.
        if (SensorManager.getRotationMatrix(rotationMatrix, identity, gravitySnapshot.values, magComponents)) {
            float[] worldComponents = new float[3];
            
            // Calculate magnetic intensity
            float magIntensity = magComponents[0] * magComponents[0] +
                                magComponents[1] * magComponents[1] +
                                magComponents[2] * magComponents[2];
            // Rotation does not change the length, so the magnitude is computed from the raw
            // components.
            worldComponents[0] = (float) Math.sqrt(magIntensity);
            
            // Transform to world frame using rotation matrix
            // Vertical component (up)
            float bX = magComponents[0];
            float bY = magComponents[1];
            float bZ = magComponents[2];
            
            // Row 2 of the matrix is the up axis, so its dot product with the device-frame field
            // gives the vertical component; the east row, indices 0 to 2, is not used.
            worldComponents[1] = bX * rotationMatrix[6] + bY * rotationMatrix[7] + bZ * rotationMatrix[8];
            
            // Horizontal component (north)
            worldComponents[2] = bX * rotationMatrix[3] + bY * rotationMatrix[4] + bZ * rotationMatrix[5];
            
            transformed.values = worldComponents;
            transformed.timestamp = sample.timestamp;
            
            return transformed;
        }

        return null;
    }
}
