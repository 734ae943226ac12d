// Stand-in for com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer (Mapbox Maps SDK for Android).
package com.mapbox.mapboxsdk.style.layers;

public class FillExtrusionLayer extends Layer {
    public FillExtrusionLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
