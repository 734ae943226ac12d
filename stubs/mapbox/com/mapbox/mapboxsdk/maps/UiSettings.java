// Stand-in for com.mapbox.mapboxsdk.maps.UiSettings (Mapbox Maps SDK for Android): takes the
// settings handed to it; nothing is drawn, so none is kept.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setLogoEnabled(boolean enabled) {
    }

    public void setAttributionEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean compassEnabled) {
    }

    public void setCompassGravity(int gravity) {
    }

    public void setTiltGesturesEnabled(boolean tiltGesturesEnabled) {
    }

    public void setRotateGesturesEnabled(boolean rotateGesturesEnabled) {
    }
}
