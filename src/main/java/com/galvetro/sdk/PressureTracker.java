/*
 * Uses the barometric pressure sensor to tell whether the device's altitude has held steady over
 * the last few seconds. start registers a listener whose callback smooths each pressure value,
 * drops readings older than five seconds and appends the new one to a deque. isStable compares the
 * altitudes derived from the oldest and newest kept readings. The sensor callback and isStable
 * share the deque under one lock. On a device with no pressure sensor, start and stop do nothing
 * and isStable reports stable, because no readings exist.
 */
package com.galvetro.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.ArrayDeque;

class PressureTracker implements ElevationMonitor {

    /**
     * Fixed at construction: false when the device has no default pressure sensor.
     */
    private final boolean available;
    private SensorManager sensorManager;
    private Sensor pressureSensor;
    private boolean listening = false;
    /**
     * The head holds the oldest reading and the tail the newest; values are filtered pressures in
     * hPa.
     */
    private ArrayDeque<Reading> readings = new ArrayDeque<>();
    private final Object lock = new Object();

    public PressureTracker(Context context) {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(context.SENSOR_SERVICE);
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressureSensor == null) {
            available = false;
        } else {
            available = true;
        }
    }


    public boolean isAvailable() {
        return available;
    }

    @Override
    public void start() {
        // Repeated start calls while listening are ignored, so the listener is never registered
        // twice and the current readings are kept.
        if (!available || listening) {
            return;
        }
        synchronized (lock) {
            if (readings == null) {
                readings = new ArrayDeque<>();
            }
            // Each listening session starts empty, so isStable stays true until two new readings
            // arrive.
            readings.clear();
        }
        listening = true;
        sensorManager.registerListener(listener, pressureSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void stop() {
        if (!available || !listening) {
            return;
        }
        listening = false;
        sensorManager.unregisterListener(listener);
    }

    @Override
    public boolean isStable() {
        synchronized (lock) {
            // With fewer than two readings there is nothing to compare, so the altitude counts as
            // stable.
            if (readings.size() < 2) {
                // should have more readings
                return true;
            }
            // simple check that the newest reading is close to the oldest one
            float last = readings.peekFirst().value;
            // Threshold in meters: the oldest and newest readings must convert to altitudes less
            // than 0.45 m apart.
            float amplitude = 0.45f;
            float altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, readings.peekLast().value);
            float altitude0 = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, last);

            return (Math.abs(altitude - altitude0) < amplitude);
        }
    }

    private SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            long now = SystemClock.elapsedRealtimeNanos();
            synchronized (lock) {
                // values[0] is the raw pressure in hPa.
                float v = sensorEvent.values[0];
                if (!readings.isEmpty()) {
                    // simple low pass filter
                    float lastValue = readings.peekLast().value;
                    // Exponential smoothing with factor 0.04: each raw value moves the stored one
                    // 4% of the way toward it. Example: last 1000.0 hPa and raw 1005.0 give
                    // 1000.2.
                    float a = 0.04f;
                    v = lastValue + a * (v - lastValue);
                }

                // remove old elements
                while (!readings.isEmpty() && (now - readings.peekFirst().timestamp) > 5000000000L) {
                    // 5000000000 ns is five seconds. Entries are popped from the head, the oldest,
                    // until the first one still inside the window.
                    readings.pollFirst();
                }

                Reading reading = new Reading();
                reading.timestamp = sensorEvent.timestamp;
                reading.value = v;

                readings.addLast(reading);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    /**
     * One filtered pressure sample with its event timestamp in nanoseconds.
     */
    private class Reading {
        public long timestamp;
        public float value;
    }

}
