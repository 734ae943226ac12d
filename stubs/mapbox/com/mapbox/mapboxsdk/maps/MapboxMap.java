// Stand-in for com.mapbox.mapboxsdk.maps.MapboxMap (Mapbox Maps SDK for Android). No rendering:
// it keeps the style, the camera (moved at once, animated or not), the zoom limits and target
// bounds, and answers queryRenderedFeatures from the GeoJSON sources of the layers asked for.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.turf.TurfJoins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapboxMap {
    /** How near (in dp) a point feature must be to the queried screen point. */
    private static final float POINT_QUERY_RADIUS_DP = 12;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final LocationComponent locationComponent;
    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();

    private Style style;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private LatLngBounds targetBounds;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
        this.locationComponent = new LocationComponent(this);
    }

    public void setStyle(Style.Builder builder, final Style.OnStyleLoaded callback) {
        final Style loading = new Style(builder);
        this.style = null;
        mapView.post(() -> {
            if (mapView.isDestroyed()) {
                return;
            }
            style = loading;
            if (callback != null) {
                callback.onStyleLoaded(loading);
            }
        });
    }

    public Style getStyle() {
        return style;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveTo(cameraPosition);
    }

    public void animateCamera(CameraUpdate update) {
        moveTo(update.getCameraPosition(this));
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        moveTo(update.getCameraPosition(this));
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
        moveTo(cameraPosition);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
        moveTo(cameraPosition);
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        this.targetBounds = bounds;
        moveTo(cameraPosition);
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    /**
     * The features under the screen point in the layers named (all layers when none is named),
     * top layer first: polygons that hold the point, points within a few dp of it. A layer's
     * filter applies; hidden layers and layers on other sources than GeoJSON give none.
     */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        if (style == null) {
            return found;
        }
        LatLng latLng = projection.fromScreenLocation(coordinates);
        Point point = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
        // One radius serves every point layer; the SDK hit-tests the drawn icon or circle, so its
        // size and offset count there.
        float radius = POINT_QUERY_RADIUS_DP * mapView.getResources().getDisplayMetrics().density;
        List<String> wanted = Arrays.asList(layerIds);
        List<Layer> layers = style.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (!wanted.isEmpty() && !wanted.contains(layer.getId())
                    || "none".equals(layer.getVisibility().value)) {
                continue;
            }
            Source source = style.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            List<Feature> features = ((GeoJsonSource) source).querySourceFeatures(layer.getFilter());
            for (int j = features.size() - 1; j >= 0; j--) {
                Geometry geometry = features.get(j).geometry();
                boolean under;
                if (geometry instanceof Polygon) {
                    under = TurfJoins.inside(point, (Polygon) geometry);
                } else if (geometry instanceof MultiPolygon) {
                    under = TurfJoins.inside(point, (MultiPolygon) geometry);
                } else if (geometry instanceof Point) {
                    Point at = (Point) geometry;
                    PointF screen = projection.toScreenLocation(new LatLng(at.latitude(), at.longitude()));
                    under = Math.hypot(screen.x - coordinates.x, screen.y - coordinates.y) <= radius;
                } else {
                    // Lines and other geometries never match here, where the SDK also returns
                    // rendered lines under the point.
                    under = false;
                }
                if (under) {
                    found.add(features.get(j));
                }
            }
        }
        return found;
    }

    /**
     * A tap on the map view at the given screen point: the click listeners hear it in turn until
     * one reports it handled.
     */
    void onTap(PointF screenPoint) {
        LatLng point = projection.fromScreenLocation(screenPoint);
        for (OnMapClickListener listener : mapClickListeners) {
            if (listener.onMapClick(point)) {
                return;
            }
        }
    }

    private void moveTo(CameraPosition update) {
        LatLng target = update.target != null ? update.target : cameraPosition.target;
        if (targetBounds != null) {
            target = new LatLng(
                    Math.max(targetBounds.getLatSouth(), Math.min(targetBounds.getLatNorth(), target.getLatitude())),
                    Math.max(targetBounds.getLonWest(), Math.min(targetBounds.getLonEast(), target.getLongitude())));
        }
        double zoom = update.zoom < 0 ? cameraPosition.zoom : update.zoom;
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        double tilt = update.tilt < 0 ? cameraPosition.tilt : update.tilt;
        double bearing = update.bearing < 0 ? cameraPosition.bearing : update.bearing;
        CameraPosition previous = cameraPosition;
        cameraPosition = new CameraPosition(target, zoom, tilt, bearing);
        // An unchanged camera fires no listener, and a change fires each listener once; the SDK
        // calls onCameraMove on every frame of an animation or gesture.
        if (previous.target.getLatitude() == target.getLatitude()
                && previous.target.getLongitude() == target.getLongitude()
                && previous.zoom == zoom && previous.tilt == tilt && previous.bearing == bearing) {
            return;
        }
        for (OnCameraMoveListener listener : cameraMoveListeners) {
            listener.onCameraMove();
        }
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }
}
