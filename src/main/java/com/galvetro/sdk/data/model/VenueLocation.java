/*
 * Holds a venue position in final fields and converts it to Mapbox types. The four-argument and
 * copy constructors both delegate to the five-argument one, so accuracy is always set, as NaN when
 * not given.
 */
package com.galvetro.sdk.data.model;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A position in the venue. Every constructor takes the latitude first. accuracy is NaN when it is
 * not known.
 */
public class VenueLocation {
    public final double latitude;
    public final double longitude;
    public final int level;
    public final String zone;
    public final float accuracy;

    public VenueLocation(double latitude, double longitude, int level, String zone) {
        this(latitude, longitude, level, zone, Float.NaN);
    }

    public VenueLocation(double latitude, double longitude, int level, String zone, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.level = level;
        this.zone = zone;
        this.accuracy = accuracy;
    }

    public VenueLocation(VenueLocation other) {
        this(other.latitude, other.longitude, other.level, other.zone, other.accuracy);
    }

    /**
     * Point.fromLngLat takes longitude first, so the fields go in the reverse of the constructor's
     * order, unlike LatLng below.
     */
    public Point getTurfPoint() {
        return Point.fromLngLat(longitude, latitude);
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
