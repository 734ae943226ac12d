// Stand-in for ARCore's com.google.ar.core.TrackingState: whether the device pose is known.
package com.google.ar.core;

public enum TrackingState {
    TRACKING
}
