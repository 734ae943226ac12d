// Stand-in for com.mapbox.mapboxsdk.style.sources.GeoJsonSource (Mapbox Maps SDK for Android):
// keeps the GeoJSON handed to it as a FeatureCollection and gives its features back.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {
    private FeatureCollection featureCollection;

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        this.featureCollection = FeatureCollection.fromJson(geoJson);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        this.featureCollection = features;
    }

    public void setGeoJson(FeatureCollection features) {
        this.featureCollection = features;
    }

    public void setGeoJson(Geometry geometry) {
        this.featureCollection = FeatureCollection.fromFeature(Feature.fromGeometry(geometry));
    }

    /**
     * The features held, those for which the filter holds (all with a null filter).
     */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> features = featureCollection == null || featureCollection.features() == null
                ? Collections.emptyList() : featureCollection.features();
        List<Feature> found = new ArrayList<>();
        for (Feature feature : features) {
            if (filter == null || Boolean.TRUE.equals(filter.evaluate(feature))) {
                found.add(feature);
            }
        }
        return found;
    }
}
