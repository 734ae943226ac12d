// Stand-in for com.mapbox.mapboxsdk.location.LocationComponentOptions (Mapbox Maps SDK for
// Android): the options the map sets, kept for reading back.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
    private final String layerBelow;
    private final boolean compassAnimationEnabled;
    private final boolean accuracyAnimationEnabled;

    private LocationComponentOptions(Builder builder) {
        this.layerBelow = builder.layerBelow;
        this.compassAnimationEnabled = builder.compassAnimationEnabled;
        this.accuracyAnimationEnabled = builder.accuracyAnimationEnabled;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public String layerBelow() {
        return layerBelow;
    }

    public boolean compassAnimationEnabled() {
        return compassAnimationEnabled;
    }

    public boolean accuracyAnimationEnabled() {
        return accuracyAnimationEnabled;
    }

    public static final class Builder {
        private String layerBelow;
        private boolean compassAnimationEnabled = true;
        private boolean accuracyAnimationEnabled = true;

        Builder() {
        }

        public Builder layerBelow(String layerBelow) {
            this.layerBelow = layerBelow;
            return this;
        }

        public Builder compassAnimationEnabled(Boolean compassAnimationEnabled) {
            this.compassAnimationEnabled = compassAnimationEnabled;
            return this;
        }

        public Builder accuracyAnimationEnabled(boolean accuracyAnimationEnabled) {
            this.accuracyAnimationEnabled = accuracyAnimationEnabled;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
