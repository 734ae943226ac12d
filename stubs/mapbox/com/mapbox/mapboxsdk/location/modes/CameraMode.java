// Stand-in for com.mapbox.mapboxsdk.location.modes.CameraMode (Mapbox Maps SDK for Android): the
// values the map hands to LocationComponent.setCameraMode.
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {
    public static final int NONE = 0x00000008;
    public static final int TRACKING = 0x00000018;

    private CameraMode() {
    }
}
