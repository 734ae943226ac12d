/*
 * Drives an indoor positioning engine and hands its fixes to registered callbacks. Adding the
 * first callback starts venue data sync through DataApi. Once both the init and data-update
 * callbacks report success, it groups location mappings by area and builds section rectangles. It
 * then creates the map engine on an IO thread and starts it if callbacks are waiting. While
 * running with mock mode Disabled, fused location fixes measure the distance to the venue, and
 * Wi-Fi scan results decide when to toggle Wi-Fi. Engine fixes are mapped to latitude/longitude
 * per area and pushed to a snapshot of the callbacks. Removing the last callback schedules a
 * delayed stop; state changes are guarded by lock.
 */
package com.galvetro.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvetro.sdk.data.db.realm.LocationMapping;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.model.VenueLocation;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.turf.TurfJoins;
import com.mapbox.turf.TurfMeasurement;
import com.mapbox.turf.TurfMisc;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import wherami.lbs.sdk.Client;
import wherami.lbs.sdk.core.MapEngine;
import wherami.lbs.sdk.core.MapEngineFactory;

public class LocationEngine {
    /**
     * Guards state, the callbacks snapshot and start/stop decisions; the data callbacks,
     * StopRunnable and onEngineCreated all take it before touching state.
     */
    private final Object lock;
    /**
     * A non-empty list means someone wants updates; its size going from 0 to 1 starts the engine
     * and back to 0 schedules a stop.
     */
    private final List<EngineCallback> callbacks;
    private DataApi dataApi;
    private FusedLocationProviderClient fusedClient;
    private WifiManager wifiManager;
    private Context context;
    private EngineState state;
    private MapEngine mapEngine;
    private Map<String, Object> shareableParameters;

    /**
     * Counts successful data events since the last entry to UPDATING; onDataReady proceeds only on
     * the second one.
     */
    private int updateCount;
    private int cachePeriodSec;
    private SDKConfig.MockLocationMode mockMode;
    private int scanPeriod;

    private File dataFile;
    private Map<String, List<LocationMapping>> mappingsByArea;
    private List<Polygon> polygons;

    private boolean stopScheduled;
    /**
     * One increment per removal of the last callback while running; StopRunnable stops the engine
     * only after counting it back down to zero.
     */
    private int stopCountdown;

    /**
     * elapsedRealtime of the last mapped engine fix, or -1 before any fix.
     */
    private long lastLocationTime;
    private VenueLocation currentLocation;
    /**
     * Smallest distance in meters from a fused fix to a section polygon since the engine started;
     * 0 means inside one, 1000000000 means no fix yet.
     */
    private double minDistance;
    private Location lastLocation;

    private long lastScanTime;
    /**
     * BSSID to scan timestamp from the previous scan broadcast, used to tell a fresh scan from a
     * repeated one.
     */
    private Map<String, Long> lastScanResults;
    private boolean wifiWasEnabled;
    private boolean scanBoosted;

    /**
     * Replaced with a fresh copy under lock on every add or remove, and iterated when notifying,
     * so callbacks can register or unregister during delivery without changing the list being
     * walked.
     */
    private List<EngineCallback> callbacksSnapshot;

    private Random random;

    LocationEngine(Context context, DataApi dataApi, SDKConfig.MockLocationMode mockLocationMode) {
        this.lock = new Object();
        this.state = EngineState.FIRST_INIT;
        this.updateCount = 0;
        this.callbacks = Collections.synchronizedList(new LinkedList<EngineCallback>());
        this.callbacksSnapshot = new LinkedList<EngineCallback>();
        dataFile = null;
        mappingsByArea = new HashMap<String, List<LocationMapping>>();
        stopScheduled = false;
        stopCountdown = 0;
        lastLocationTime = -1;
        currentLocation = null;
        // Far above both scan thresholds (300 and 20000 m), so Wi-Fi scans are ignored until a
        // fused fix arrives.
        minDistance = 1000000000;
        lastScanTime = -1;
        lastScanResults = new HashMap<String, Long>();
        random = new Random();
        scanBoosted = false;

        // Keeps the application context so the engine does not hold on to a caller's Activity.
        this.context = context.getApplicationContext();
        this.mockMode = mockLocationMode;
        this.dataApi = dataApi;
        this.cachePeriodSec = context.getResources().getInteger(R.integer.cpn_location_engine_cache_period_sec);
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        fusedClient = LocationServices.getFusedLocationProviderClient(this.context);
    }

    /**
     * The result arrives in the activity's permission callback under requestCode;
     * addEngineStatusCallback throws until it is granted.
     */
    public static void requestLocationPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    // receive callback when location updates is available or failed,
    // this function also indicates that caller wants to receive location updates,
    // so method addEngineStatusCallback and removeEngineStatusCallback should be called in pairs
    // e.g., one Activity or Fragment should remove itself as callback in onStop, if it added itself in onStart
    public void addEngineStatusCallback(EngineCallback callback) {
        // Checked before the null and duplicate checks, so even a null callback throws when
        // permission is missing.
        if (!isLocationPermissionGranted())
            throw new SecurityException("Missing permission. Please request it first");
        if (callback == null)
            return;
        if (callbacks.contains(callback))
            return;
        // Starts data sync if needed before deciding whether the engine can start; repeated calls
        // are ignored while a sync is in progress.
        initialize();
        if (mockMode == SDKConfig.MockLocationMode.Manual) {
            // in Manual mode we do not manipulate engine,
            // user should call injectMockLocation manually afterwards
            callback.onInitializationDone(true);
            // In Manual mode initialize has set state to RUNNING, so this only checks that a
            // location has been injected.
            if (getLastKnownLocation() != null)
                callback.onLocationUpdated(currentLocation);
            synchronized (lock) {
                callbacks.add(callback);
                // update callbacksSnapshot after adding callback
                callbacksSnapshot = new LinkedList<EngineCallback>(callbacks);
            }
            return;
        }
        synchronized (lock) {
            // Only the first callback starts things: IDLE means the engine exists and can start
            // now, DATA_AVAILABLE means data is ready but no engine exists yet. In other states
            // the callback is still added below and is served later by onDataReady or
            // onEngineCreated.
            if (callbacks.size() == 0) {
                if (state == EngineState.IDLE) {
                    startEngine();
                } else if (state == EngineState.DATA_AVAILABLE) {
                    createEngineAsync();
                }
            }
            // After startEngine from IDLE the state is RUNNING, so the new callback is told right
            // away; when creation is pending it is told by onEngineCreated through the snapshot
            // instead.
            if (state == EngineState.RUNNING) {
                callback.onInitializationDone(true);
                if (getLastKnownLocation() != null)
                    callback.onLocationUpdated(currentLocation);
            }
            callbacks.add(callback);
            // update callbacksSnapshot after adding callback
            callbacksSnapshot = new LinkedList<EngineCallback>(callbacks);
        }
    }

    // get recent location,  if location service is running, return current location,
    // otherwise if last location is not older than 60 seconds, return cached location, or null
    public VenueLocation getLastKnownLocation() {
        if (state == EngineState.RUNNING)
            return currentLocation;
        long current = SystemClock.elapsedRealtime();
        // Example: last fix at 100000 ms, call at 170000 ms, 70000 > 60000 so null. With
        // lastLocationTime still -1, as after injectMockLocation, the stored location is returned
        // whatever its age.
        if (lastLocationTime != -1 && (current - lastLocationTime) > 60000)
            return null;
        return currentLocation;
    }

    public SDKConfig.MockLocationMode getMockLocationMode() {
        return mockMode;
    }

    public void initialize() {
        synchronized (lock) {
            if (mockMode == SDKConfig.MockLocationMode.Manual) {
                // Manual mode skips data sync and engine creation entirely and is treated as
                // running from the first call on.
                if (state == EngineState.FIRST_INIT)
                    state = EngineState.RUNNING;
                return;
            }
            // Only these states start a new sync; while UPDATING, CREATING_ENGINE, IDLE or RUNNING
            // a call does nothing, so repeated calls do not stack syncs.
            if (state == EngineState.FIRST_INIT || state == EngineState.DATA_UNAVAILABLE ||
                    state == EngineState.ENGINE_FAILED) {
                state = EngineState.UPDATING;
                // Reset because onDataReady needs both initCallback and dataCallback to finish in
                // this round.
                updateCount = 0;
                dataApi.startVenueSync();
                dataApi.addInitCallback(initCallback);
                dataApi.initialize();
                dataApi.addDataUpdateCallback(dataCallback);
            }
        }
    }

    // in case of Manual mock location mode, update location info by calling this method
    public synchronized void injectMockLocation(VenueLocation vlocation) {
        // Synchronizes on the engine object, not on lock, and only delivers in Manual mode; it
        // does not update lastLocationTime.
        if (mockMode != SDKConfig.MockLocationMode.Manual)
            return;
        if (vlocation == null)
            return;
        currentLocation = vlocation;
        for (EngineCallback callback: callbacksSnapshot) {
            callback.onLocationUpdated(currentLocation);
        }
    }

    public boolean isLocationPermissionGranted() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True once an engine exists, whether started or not; in Manual mode this holds right after
     * initialize.
     */
    public boolean isReady() {
        synchronized (lock) {
            return state == EngineState.RUNNING || state == EngineState.IDLE;
        }
    }

    // called when removing an engine status callback
    public void removeEngineStatusCallback(EngineCallback callback) {
        if (callback == null)
            return;
        if (!callbacks.contains(callback))
            return;
        synchronized (lock) {
            callbacks.remove(callback);
            // update callbacksSnapshot after removal
            callbacksSnapshot = new LinkedList<EngineCallback>(callbacks);
            if (mockMode == SDKConfig.MockLocationMode.Manual) {
                return;
            }
            // The stop is deferred by cachePeriodSec so a callback re-added soon after keeps the
            // engine running without a restart.
            if (callbacks.size() == 0 && state == EngineState.RUNNING) {
                dataApi.scheduleUpload(true);
                stopCountdown++;
                // If a stop is already pending, only the counter grows, so each extra removal
                // delays the stop by one more period.
                if (!stopScheduled) {
                    Log.i("LocationEngine", "Schedule stop");
                    stopScheduled = true;
                    AndroidSchedulers.mainThread().scheduleDirect(new StopRunnable(), cachePeriodSec, TimeUnit.SECONDS);
                }
            }
        }
    }

    private void setDataUnavailable() {
        // A failure report outside UPDATING, such as a later data update while running, leaves
        // state and callbacks untouched.
        if (state != EngineState.UPDATING) {
            return;
        }
        state = EngineState.DATA_UNAVAILABLE;
        for (EngineCallback callback: callbacksSnapshot) {
            callback.onInitializationDone(false);
        }
    }

    private void onDataReady() {
        if (state != EngineState.UPDATING) {
            return;
        }
        // Example: init finishes first, count 1, return; data update finishes, count 2, continue.
        // The order of the two does not matter.
        updateCount++;
        if (updateCount < 2)
            return;

        dataFile = dataApi.getFingerprintDataFile();
        mappingsByArea = new HashMap<String, List<LocationMapping>>();
        List<LocationMapping> mappingList = dataApi.getLocationMappings();
        if (mappingList != null) {
            for (LocationMapping mapping : mappingList) {
                List<LocationMapping> areaList;
                // Mappings are grouped by areaId so an engine fix only has to test the boundaries
                // of its own area.
                if (!mappingsByArea.containsKey(mapping.realmGet$areaId())) {
                    areaList = new LinkedList<LocationMapping>();
                    mappingsByArea.put(mapping.realmGet$areaId(), areaList);
                } else {
                    areaList = mappingsByArea.get(mapping.realmGet$areaId());
                }
                areaList.add(mapping);
            }
        }

        polygons = new ArrayList<Polygon>();
        for (Section section : dataApi.getSections()) {
            // getWsen is read as west, south, east, north, giving a rectangle; the ring repeats
            // leftTop at the end because a GeoJSON ring must close on its first point.
            Double left = section.getWsen().get(0);
            Double bottom = section.getWsen().get(1);
            Double right = section.getWsen().get(2);
            Double top = section.getWsen().get(3);

            Point leftTop = Point.fromLngLat(left, top);
            Point rightTop = Point.fromLngLat(right, top);
            Point rightBottom = Point.fromLngLat(right, bottom);
            Point leftBottom = Point.fromLngLat(left, bottom);

            List<Point> points = new ArrayList<Point>();
            points.add(leftTop);
            points.add(rightTop);
            points.add(rightBottom);
            points.add(leftBottom);
            points.add(leftTop);
            List<List<Point>> allPoints = new ArrayList<List<Point>>();
            allPoints.add(points);
            Polygon polygon = Polygon.fromLngLats(allPoints);
            polygons.add(polygon);
        }

        state = EngineState.DATA_AVAILABLE;
        // With no callback waiting, the engine is left uncreated until addEngineStatusCallback
        // sees DATA_AVAILABLE.
        if (callbacks.size() > 0) {
            createEngineAsync();
        }
    }

    private void createEngineAsync() {
        state = EngineState.CREATING_ENGINE;
        // Creation runs on the IO scheduler and, with no observeOn, onEngineCreated runs there
        // too, which is why it takes lock.
        Single.fromCallable(() -> createEngine()).subscribeOn(Schedulers.io()).
                subscribe((Boolean ret) -> onEngineCreated(ret)
                );
    }

    private Boolean createEngine() {
        try {
            Log.i("LocationEngine", "Attempt to create");
            Client.Configure(new FileInputStream(dataFile), "myvenue", context);
            shareableParameters = Client.getShareableParameters();
            int defaultRate = -1;
            Object value = null;
            // Only an Integer value is accepted; a missing or differently typed value leaves
            // defaultRate at -1 and the period at 6500 ms.
            if (shareableParameters.containsKey("adaptiveScanPeriod")) {
                value = shareableParameters.get("adaptiveScanPeriod");
                if (value instanceof Integer)
                    defaultRate = (int)value;
            }
            if (defaultRate == -1) {
                scanPeriod = 6500;
            } else {
                scanPeriod = defaultRate;
            }
            if (mockMode == SDKConfig.MockLocationMode.Random) {
                // in Random mode, use PseudoMapEngine instead of the normal MapEngine. setup options
                Map<String, Object> configs = new HashMap<String, Object>();
                configs.put("wherami.lbs.sdk.core.MapEngineFactory:EngineType", "wherami.lbs.sdk.core.PseudoMapEngine");
                Map<String, Object> engineOptions = new HashMap<String, Object>();
                engineOptions.put("showLog", false);
                engineOptions.put("walkingSpeedMps", 0.1);
                configs.put("wherami.lbs.sdk.core.MapEngineFactory:EngineOptions", engineOptions);
                Client.ConfigExtra(configs);
            } else {
                Map<String, Object> configs = new HashMap<String, Object>();
                Map<String, Object> engineOptions = new HashMap<String, Object>();
                // The request period is set only when the venue gives no adaptive period, keeping
                // it equal to scanPeriod.
                if (defaultRate == -1) {
                    // no adaptive scan period configured, override it
                    engineOptions.put("requestPeriod", 6500);
                }
                configs.put("wherami.lbs.sdk.core.MapEngineFactory:EngineOptions", engineOptions);
                Client.ConfigExtra(configs);
            }
            mapEngine = MapEngineFactory.Create(context);
            if (mapEngine == null) {
                Log.e("LocationEngine", "Create fail due to null return");
                return false;
            }
            mapEngine.initialize();
            mapEngine.attachLocationUpdateCallback(new LocationUpdateListener());
            Log.i("LocationEngine", "Create done");
            return true;
        } catch (Exception e) {
            Log.e("LocationEngine", "Create fail due to exception");
            e.printStackTrace();
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    private void startEngine() {
        Log.i("LocationEngine", "Start");
        state = EngineState.RUNNING;
        mapEngine.start();

        // if in Random or Manual mode, no need to start scanning wifi or location
        if (mockMode != SDKConfig.MockLocationMode.Disabled)
            return;

        // Cleared so the first scan after a start is never judged a repeat of one from before the
        // stop.
        lastScanResults = new HashMap<String, Long>();
        context.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        LocationRequest request = LocationRequest.create();
        // Balanced-power fixes every 15 s, delivered on the main looper, only feed the
        // venue-distance check.
        request.setInterval(15000);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        fusedClient.requestLocationUpdates(request, locationCallback, context.getMainLooper());
        minDistance = 1000000000;
    }

    private void stopEngine() {
        // Mirrors startEngine: the receiver and fused updates were registered only in Disabled
        // mode.
        if (mockMode == SDKConfig.MockLocationMode.Disabled) {
            context.unregisterReceiver(wifiScanReceiver);
            fusedClient.removeLocationUpdates(locationCallback);
        }
        state = EngineState.IDLE;
        mapEngine.stop();
    }

    // stop the engine right away if it is running
    void stopImmediately() {
        // in Manual mode, leave it running
        if (mockMode == SDKConfig.MockLocationMode.Manual)
            return;
        // Stops without the cachePeriodSec delay and leaves stopCountdown and stopScheduled alone;
        // a pending StopRunnable then finds the state not RUNNING and just clears them.
        synchronized (lock) {
            if (state == EngineState.RUNNING) {
                Log.i("LocationEngine", "Stop immediately");
                stopEngine();
            }
        }
    }

    // resume the default adaptive scan rate
    void resetAdaptiveScanRate() {
        // Clearing scanBoosted also returns the scan check window to twice scanPeriod.
        scanBoosted = false;
        Intent request = new Intent("mtrec.indoorengine");
        request.putExtra("request", "putTempAdaptiveRate");
        request.putExtra("tempAdaptiveRate", -1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(request);
    }

    private class StopRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (lock) {
                // Example: two removals of the last callback give a countdown of 2; the first run
                // drops it to 1 and reschedules, the second drops it to 0 and stops. If a callback
                // was added meanwhile, the condition fails and the counters are simply cleared.
                if (callbacks.size() == 0 && state == EngineState.RUNNING && stopCountdown != 0) {
                    stopCountdown--;
                    if (stopCountdown > 0) {
                        AndroidSchedulers.mainThread().scheduleDirect(this, cachePeriodSec, TimeUnit.SECONDS);
                        return;
                    }
                    Log.i("LocationEngine", "Stop");
                    stopEngine();
                }
                stopCountdown = 0;
                stopScheduled = false;
            }
        }
    }

    private void onEngineCreated(Boolean ret) {
        synchronized (lock) {
            if (ret) {
                // An engine built with nobody waiting stays IDLE until the next first callback
                // starts it.
                if (callbacks.size() == 0) {
                    state = EngineState.IDLE;
                } else {
                    for (EngineCallback callback : callbacksSnapshot) {
                        callback.onInitializationDone(true);
                    }
                    startEngine();
                }
                stopCountdown = 0;
            } else {
                for (EngineCallback callback : callbacksSnapshot) {
                    callback.onInitializationDone(false);
                }
                state = EngineState.ENGINE_FAILED;
                // ENGINE_FAILED lets the next initialize call start a fresh data sync and creation
                // attempt.
                mapEngine = null;
            }
        }
    }

    /**
     * Removes itself on either outcome, so it reports once per initialize; its success counts
     * toward the two events onDataReady needs.
     */
    private final DataApi.DataUpdateCallback initCallback = new DataApi.DataUpdateCallback() {
        @Override
        public void onProgress(int percentage) {
        }

        @Override
        public void onFailed() {
            synchronized (lock) {
                dataApi.removeInitCallback(initCallback);
                setDataUnavailable();
            }
        }

        @Override
        public void onFinished() {
            synchronized (lock) {
                dataApi.removeInitCallback(initCallback);
                onDataReady();
            }
        }

    };

    /**
     * Like initCallback but registered for data updates; both success paths go through the same
     * counter.
     */
    private final DataApi.DataUpdateCallback dataCallback = new DataApi.DataUpdateCallback() {
        @Override
        public void onProgress(int percentage) {
        }

        @Override
        public void onFailed() {
            synchronized (lock) {
                dataApi.removeDataUpdateCallback(dataCallback);
                setDataUnavailable();
            }
        }

        @Override
        public void onFinished() {
            synchronized (lock) {
                dataApi.removeDataUpdateCallback(dataCallback);
                onDataReady();
            }
        }

    };

    void boostScanRate() {
        // Only while running; the temporary 4500 ms rate is broadcast and the scan check window
        // shrinks to 9000 ms.
        if (state != EngineState.RUNNING)
            return;
        scanBoosted = true;
        Intent request = new Intent("mtrec.indoorengine");
        request.putExtra("request", "putTempAdaptiveRate");
        request.putExtra("tempAdaptiveRate", 4500);
        LocalBroadcastManager.getInstance(context).sendBroadcast(request);
    }

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            lastLocation = locationResult.getLastLocation();
            if (lastLocation != null) {
                Point currentPosition = Point.fromLngLat(lastLocation.getLongitude(), lastLocation.getLatitude());
                // Stops at the first polygon containing the fix with distance 0; otherwise it
                // keeps the smallest distance to any outer ring, so minDistance only falls until
                // the next start or a null fix.
                for (Polygon polygon : polygons) {
                    boolean inside = TurfJoins.inside(currentPosition, polygon);
                    if (inside) {
                        minDistance = 0;
                        break;
                    }
                    Feature nearest = TurfMisc.nearestPointOnLine(currentPosition, polygon.outer().coordinates());
                    if (nearest.geometry() instanceof Point) {
                        double dist = TurfMeasurement.distance(currentPosition, (Point) nearest.geometry(), "meters");
                        minDistance = Math.min(minDistance, dist);
                    }
                }
            } else {
                minDistance = 1000000000;
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
        }
    };

    private final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        private void restoreWifiState() {
            if (wifiManager.isWifiEnabled() != wifiWasEnabled)
                wifiManager.setWifiEnabled(wifiWasEnabled);
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            // Example: scanPeriod 6500 gives a 13000 ms window between Wi-Fi toggles; boosted it
            // is 9000 ms.
            int checkWindow = scanBoosted ? 9000 : scanPeriod * 2;
            final long currentTime = SystemClock.elapsedRealtime();
            if (state != EngineState.RUNNING)
                return;
            boolean locationWithin = currentLocation != null && (currentTime - lastLocationTime <= 60000);
            // Scans count within 300 m of a section, or within 20 km when an engine fix is at most
            // 60 s old.
            boolean processScan = minDistance <= 300 || (locationWithin && minDistance <= 20000);
            boolean duplicate = true;
            List<ScanResult> scanResults = wifiManager.getScanResults();
            Map<String, Long> results = new HashMap<String, Long>();
            for (ScanResult scanResult : scanResults) {
                results.put(scanResult.BSSID, scanResult.timestamp);
            }
            // Same BSSIDs with the same timestamps means the system repeated an old scan; an empty
            // scan is never a repeat.
            if (results.size() == 0 || results.size() != lastScanResults.size())
                duplicate = false;
            else {
                for (Map.Entry<String, Long> entry : results.entrySet()) {
                    String bssid = entry.getKey();
                    long timestamp = entry.getValue();
                    if (!lastScanResults.containsKey(bssid) || timestamp != lastScanResults.get(bssid)) {
                        duplicate = false;
                        break;
                    }
                }
            }
            // Stored even when this scan is not acted on, so the next broadcast is compared with
            // the latest results.
            lastScanResults = results;
            // Example: last toggle at 10000 ms, now 20000 ms, window 13000 ms; 10000 < 13000 so
            // nothing happens.
            if (!duplicate && processScan && callbacks.size() != 0 &&
                (lastScanTime == -1 || (lastScanTime != -1 && currentTime - lastScanTime >= checkWindow))) {
                lastScanTime = currentTime;
                wifiWasEnabled = wifiManager.isWifiEnabled();
                // toggle wifi state by switching it on/off
                wifiManager.setWifiEnabled(!wifiWasEnabled);
                AndroidSchedulers.mainThread().scheduleDirect(() -> restoreWifiState(),
                        1000L, TimeUnit.MILLISECONDS);
            }
        }
    };

    private class LocationUpdateListener implements MapEngine.LocationUpdateCallback {
        private Boolean processLocation(final wherami.lbs.sdk.data.Location location) {
            // Fixes from an area with no mappings are logged and dropped.
            List<LocationMapping> mappings = mappingsByArea.get(location.areaId);
            if (mappings == null) {
                Log.e("LocationEngine", "OnLocationUpdate: Unknown areaId=" + location.areaId);
                return true;
            }
            LocationMapping found = null;
            for (LocationMapping mapping : mappings) {
                double lngX = location.x;
                double latY = location.y;
                // The first mapping whose boundary contains the point wins, so overlapping
                // boundaries resolve by list order.
                boolean contains = PolygonUtils.containsPoint(lngX, latY, mapping.realmGet$boundary1D());
                if (contains) {
                    found = mapping;
                    break;
                }
            }
            if (found != null) {
                List<Double> matrix = found.realmGet$matrix();
                // Affine map from engine x/y: with matrix [1,0,114,0,1,22], x=0.5 and y=0.25 give
                // lng 114.5 and lat 22.25.
                double lng = location.x * matrix.get(0) + location.y * matrix.get(1) + matrix.get(2);
                double lat = location.x * matrix.get(3) + location.y * matrix.get(4) + matrix.get(5);
                // 2 plus an int from 0 to 2 plus a float in [0,1), so accuracy falls in [2,5).
                float accuracy = 2 + random.nextInt(3) + random.nextFloat();
                lastLocationTime = SystemClock.elapsedRealtime();
                currentLocation = new VenueLocation(lat, lng, found.realmGet$level(), found.realmGet$zone(), accuracy);
                for (EngineCallback callback : callbacksSnapshot) {
                    callback.onLocationUpdated(currentLocation);
                }
                // The data API receives a new VenueLocation built from the current one rather than
                // the object handed to callbacks.
                dataApi.reportLocation(new VenueLocation(currentLocation));
            } else {
                Log.e("LocationEngine", "OnLocationUpdate: No mapping found");
            }
            return true;
        }

        @Override
        public void onLocationUpdated(wherami.lbs.sdk.data.Location location) {
            // Fixes arriving while not RUNNING are dropped; accepted ones are mapped on the IO
            // scheduler.
            if (state != EngineState.RUNNING)
                return;
            if (location == null)
                return;
            Completable.fromCallable(() -> processLocation(location)).
                    subscribeOn(Schedulers.io()).
                        subscribe();
        }
    }

    // override this interface to receive location info or error
    public interface EngineCallback {
        /**
         * true once the engine is created and started, or at once in Manual mode; false when data
         * sync or engine creation fails.
         */
        void onInitializationDone(boolean ok);
        void onLocationUpdated(VenueLocation vlocation);
        void onResetWiFiNeeded();
    }

    /**
     * Normal path: FIRST_INIT, UPDATING, DATA_AVAILABLE, CREATING_ENGINE, then IDLE or RUNNING,
     * which startEngine and stopEngine switch between; DATA_UNAVAILABLE and ENGINE_FAILED allow
     * initialize to retry.
     */
    private enum EngineState {
        FIRST_INIT, UPDATING, DATA_AVAILABLE, DATA_UNAVAILABLE, CREATING_ENGINE, IDLE, RUNNING, ENGINE_FAILED
    }
}
