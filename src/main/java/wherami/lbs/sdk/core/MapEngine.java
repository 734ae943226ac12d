package wherami.lbs.sdk.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import wherami.lbs.sdk.data.Location;

/**
 * A positioning engine made by MapEngineFactory. Locations go to the attached callbacks on the
 * engine's own thread.
 */
public abstract class MapEngine {
    private final List<LocationUpdateCallback> callbacks = new CopyOnWriteArrayList<LocationUpdateCallback>();

    public abstract void initialize();

    public abstract void start();

    public abstract void stop();

    public void attachLocationUpdateCallback(LocationUpdateCallback callback) {
        callbacks.add(callback);
    }

    protected void report(Location location) {
        for (LocationUpdateCallback callback : callbacks) {
            callback.onLocationUpdated(location);
        }
    }

    public interface LocationUpdateCallback {
        void onLocationUpdated(Location location);
    }
}
