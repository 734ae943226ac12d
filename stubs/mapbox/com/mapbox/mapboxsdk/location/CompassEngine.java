// Stand-in for com.mapbox.mapboxsdk.location.CompassEngine (Mapbox Maps SDK for Android).
package com.mapbox.mapboxsdk.location;

public interface CompassEngine {
    float getLastHeading();
}
