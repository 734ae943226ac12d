/*
 * Create reads two entries of the Client.ConfigExtra map: the engine options, replaced by an empty
 * map when absent or not a Map, and the engine type, compared with PseudoMapEngine's fully
 * qualified class name. TrackerEngine adapts LocationTracker to MapEngine: initialize must run
 * before start or stop, because it builds the tracker and registers the engine as its listener,
 * and each accepted result is passed on through MapEngine.report.
 */
package wherami.lbs.sdk.core;

import android.content.Context;

import app.common.GeoPoint;
import app.tracking.LocationTracker;
import app.tracking.ResultListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wherami.lbs.sdk.Client;
import wherami.lbs.sdk.data.Location;

/**
 * Makes the engine named by the options given to Client.ConfigExtra: PseudoMapEngine when
 * "EngineType" names it, otherwise an engine running app.tracking.LocationTracker.
 */
public class MapEngineFactory {

    public static MapEngine Create(Context context) {
        Map<String, Object> configs = Client.getExtraConfigs();
        Object options = configs.get("wherami.lbs.sdk.core.MapEngineFactory:EngineOptions");
        Map<String, Object> engineOptions = options instanceof Map ? (Map<String, Object>) options : new HashMap<String, Object>();
        if (PseudoMapEngine.class.getName().equals(configs.get("wherami.lbs.sdk.core.MapEngineFactory:EngineType"))) {
            return new PseudoMapEngine(engineOptions);
        }
        return new TrackerEngine(context, engineOptions);
    }

    /**
     * Drives LocationTracker: start runs it, stop pauses it, and each named, valid result point is
     * reported with its site name as areaId.
     */
    private static class TrackerEngine extends MapEngine implements ResultListener {
        private final Context context;
        private final Object requestPeriod;
        private LocationTracker tracker;

        TrackerEngine(Context context, Map<String, Object> options) {
            this.context = context;
            this.requestPeriod = options.get("requestPeriod");
        }

        @Override
        public void initialize() {
            // Only an Integer requestPeriod reaches the tracker; a Long, Double or String value
            // falls back to the one-argument constructor without error.
            if (requestPeriod instanceof Integer) {
                tracker = new LocationTracker(context, (Integer) requestPeriod);
            } else {
                tracker = new LocationTracker(context);
            }
            tracker.addListener(this);
        }

        @Override
        public void start() {
            tracker.start();
        }

        @Override
        public void stop() {
            // stop calls pause, so the tracker built by initialize stays in place for a later
            // start.
            tracker.pause();
        }

        @Override
        public void onGotResult(Map<String, List<GeoPoint>> locations_mag, Map<String, List<GeoPoint>> locations_wifi,
                                GeoPoint result, double scale) {
            // A null result, or one the GeoPoint reports as invalid or unnamed, is dropped, so
            // callbacks never get a Location without an areaId.
            if (result == null || result.isInvalidOrNoName()) {
                return;
            }
            report(new Location(result.getName(), result.getX(), result.getY()));
        }
    }
}
