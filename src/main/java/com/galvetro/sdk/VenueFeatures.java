/*
 * Immutable holder for a venue's two GeoJSON feature collections, primary and secondary. Both are
 * set once in the constructor and read through public final fields.
 */
package com.galvetro.sdk;

import com.galvetro.sdk.data.model.VenueLocation;
import com.mapbox.geojson.FeatureCollection;

import java.util.Map;

class VenueFeatures {
    public final FeatureCollection primaryFeatures;
    public final FeatureCollection secondaryFeatures;

    public VenueFeatures(FeatureCollection primaryFeatures,
                         FeatureCollection secondaryFeatures,
                         Map<String, VenueLocation> venueLocations) {
        this.primaryFeatures = primaryFeatures;
        this.secondaryFeatures = secondaryFeatures;
    }

}
