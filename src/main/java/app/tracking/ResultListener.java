package app.tracking;

import app.common.GeoPoint;

import java.util.List;
import java.util.Map;

/**
 * Interface for listening to location calculation results.
 */
public interface ResultListener {
    /**
     * Either map may be null; scale is 0 when no position was found.
     */
    void onGotResult(Map<String, List<GeoPoint>> locations_mag, Map<String, List<GeoPoint>> locations_wifi,
                     GeoPoint result, double scale);
}
