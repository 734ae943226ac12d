// Stand-in for com.mapbox.mapboxsdk.geometry.LatLngBounds (Mapbox Maps SDK for Android).
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    LatLngBounds(double north, double east, double south, double west) {
        this.latNorth = north;
        this.lonEast = east;
        this.latSouth = south;
        this.lonWest = west;
    }

    public LatLng getCenter() {
        return new LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2);
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    public static final class Builder {
        private double north = Double.NEGATIVE_INFINITY;
        private double south = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private int count;

        public Builder() {
        }

        public Builder include(LatLng latLng) {
            north = Math.max(north, latLng.getLatitude());
            south = Math.min(south, latLng.getLatitude());
            east = Math.max(east, latLng.getLongitude());
            west = Math.min(west, latLng.getLongitude());
            count++;
            return this;
        }

        public LatLngBounds build() {
            // Too few points throw IllegalArgumentException here; the SDK throws its
            // InvalidLatLngBoundsException.
            if (count < 2) {
                throw new IllegalArgumentException("Cannot create a LatLngBounds from " + count + " items");
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
