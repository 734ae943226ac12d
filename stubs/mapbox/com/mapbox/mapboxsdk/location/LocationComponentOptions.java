// Stand-in for com.mapbox.mapboxsdk.location.LocationComponentOptions (Mapbox Maps SDK for
// Android): takes the options the map sets; nothing is drawn, so none is kept.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
    private LocationComponentOptions() {
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        Builder() {
        }

        public Builder layerBelow(String layerBelow) {
            return this;
        }

        public Builder compassAnimationEnabled(Boolean compassAnimationEnabled) {
            return this;
        }

        public Builder accuracyAnimationEnabled(boolean accuracyAnimationEnabled) {
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions();
        }
    }
}
