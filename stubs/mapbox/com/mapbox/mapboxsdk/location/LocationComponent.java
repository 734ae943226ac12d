// Stand-in for com.mapbox.mapboxsdk.location.LocationComponent (Mapbox Maps SDK for Android): the
// "blue dot". Keeps its enabled state and last forced location for reading back; with a tracking
// camera mode it moves the camera target onto the location; its compass follows the device's
// rotation-vector sensor while the component is enabled. Nothing is drawn, so the render mode and
// the location engine handed to it are not kept.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class LocationComponent {
    private final MapboxMap mapboxMap;
    private final SensorCompass compassEngine = new SensorCompass();
    private LocationComponentActivationOptions activationOptions;
    private Location lastLocation;
    private boolean enabled = false;
    private int cameraMode = CameraMode.NONE;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        this.activationOptions = options;
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        if (enabled == isEnabled) {
            return;
        }
        enabled = isEnabled;
        if (enabled) {
            // Needs activateLocationComponent first: without it activationOptions is null and this
            // throws NullPointerException, where the SDK throws
            // LocationComponentNotInitializedException.
            compassEngine.start(activationOptions.context());
            follow();
        } else {
            compassEngine.stop();
        }
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
        follow();
    }

    public void setRenderMode(int renderMode) {
    }

    public void setLocationEngine(LocationEngine locationEngine) {
    }

    public void forceLocationUpdate(Location location) {
        this.lastLocation = location;
        follow();
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public CompassEngine getCompassEngine() {
        return compassEngine;
    }

    private void follow() {
        // Every mode from TRACKING up only moves the target here; the SDK's compass and GPS
        // tracking modes also turn the camera's bearing.
        if (enabled && lastLocation != null && cameraMode >= CameraMode.TRACKING) {
            mapboxMap.setCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                    .build());
        }
    }

    private static final class SensorCompass implements CompassEngine, SensorEventListener {
        private final float[] rotation = new float[9];
        private final float[] orientation = new float[3];
        private SensorManager sensorManager;
        private float lastHeading = 0;

        void start(Context context) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }

        void stop() {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        }

        @Override
        public float getLastHeading() {
            return lastHeading;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Not remapped for screen rotation, so the heading holds for the device's natural
            // orientation only; the SDK's compass engine remaps it.
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            SensorManager.getOrientation(rotation, orientation);
            lastHeading = (float) ((Math.toDegrees(orientation[0]) + 360) % 360);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
