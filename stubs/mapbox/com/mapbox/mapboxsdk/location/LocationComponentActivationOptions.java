// Stand-in for com.mapbox.mapboxsdk.location.LocationComponentActivationOptions (Mapbox Maps SDK
// for Android): keeps the context, which the compass needs.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponentActivationOptions {
    private final Context context;

    private LocationComponentActivationOptions(Builder builder) {
        this.context = builder.context;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder(context, style);
    }

    public Context context() {
        return context;
    }

    public static class Builder {
        private final Context context;

        /**
         * The style is dropped, so an unloaded style is not rejected as the SDK's build does.
         */
        public Builder(Context context, Style style) {
            this.context = context;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(this);
        }
    }
}
