// Stand-in for com.mapbox.mapboxsdk.maps.Projection (Mapbox Maps SDK for Android). A flat Web
// Mercator projection of the camera (512 dp tiles, rotated by the bearing, tilt ignored) onto the
// map view, with the camera target at the view's centre.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {
    private final MapboxMap mapboxMap;
    private final MapView mapView;

    Projection(MapboxMap mapboxMap, MapView mapView) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
    }

    private double worldSize(CameraPosition camera) {
        return 512 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    private static double worldX(double longitude, double size) {
        return (longitude + 180) / 360 * size;
    }

    /**
     * Latitudes are not clamped to the Web Mercator limit of about 85.05 degrees, which the SDK
     * applies, so a latitude of 90 or -90 gives an infinite y.
     */
    private static double worldY(double latitude, double size) {
        double phi = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2 * size;
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize(camera);
        double dx = worldX(location.getLongitude(), size) - worldX(camera.target.getLongitude(), size);
        double dy = worldY(location.getLatitude(), size) - worldY(camera.target.getLatitude(), size);
        double b = Math.toRadians(camera.bearing);
        double sx = dx * Math.cos(b) + dy * Math.sin(b);
        double sy = -dx * Math.sin(b) + dy * Math.cos(b);
        return new PointF((float) (mapView.getWidth() / 2.0 + sx), (float) (mapView.getHeight() / 2.0 + sy));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize(camera);
        double sx = point.x - mapView.getWidth() / 2.0;
        double sy = point.y - mapView.getHeight() / 2.0;
        double b = Math.toRadians(camera.bearing);
        double x = worldX(camera.target.getLongitude(), size) + sx * Math.cos(b) - sy * Math.sin(b);
        double y = worldY(camera.target.getLatitude(), size) + sx * Math.sin(b) + sy * Math.cos(b);
        double longitude = x / size * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(latitude, longitude);
    }
}
