// Stand-in for com.mapbox.android.core.location.LocationEngine (Mapbox Android core), as the
// map's location component takes it. The venue map sets none, so it carries no members.
package com.mapbox.android.core.location;

public interface LocationEngine {
}
