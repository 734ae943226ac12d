// Stand-in for com.mapbox.mapboxsdk.maps.MapView (Mapbox Maps SDK for Android): a plain
// FrameLayout that owns one MapboxMap, hands it to getMapAsync callers once onCreate has run
// (posted, as the SDK does when the map is ready), keeps the camera across onSaveInstanceState,
// and turns a tap (down and up without moving past the touch slop) into a map click.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "mapbox_cameraPosition";

    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private boolean created = false;
    private boolean destroyed = false;
    private PointF touchDown = null;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CAMERA)) {
            double[] camera = savedInstanceState.getDoubleArray(STATE_CAMERA);
            mapboxMap.setCameraPosition(new CameraPosition(new LatLng(camera[0], camera[1]), camera[2], camera[3], camera[4]));
        }
        created = true;
        post(this::deliverMap);
    }

    /**
     * Lifecycle calls after onCreate do nothing here; the SDK starts, resumes, pauses and stops
     * its rendering on them.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[] {camera.target.getLatitude(),
                camera.target.getLongitude(), camera.zoom, camera.tilt, camera.bearing});
    }

    public void onDestroy() {
        destroyed = true;
        pendingCallbacks.clear();
    }

    boolean isDestroyed() {
        return destroyed;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (destroyed) {
            return;
        }
        pendingCallbacks.add(callback);
        if (created) {
            post(this::deliverMap);
        }
    }

    private void deliverMap() {
        if (destroyed) {
            return;
        }
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(mapboxMap);
        }
    }

    /**
     * Only taps are read; the drags, pinches and rotations that the SDK turns into camera moves
     * are ignored, so only code moves the camera.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown = new PointF(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchDown != null && Math.hypot(event.getX() - touchDown.x, event.getY() - touchDown.y)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    touchDown = null;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (touchDown != null && !destroyed) {
                    mapboxMap.onTap(new PointF(event.getX(), event.getY()));
                }
                touchDown = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchDown = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
