package com.galvetro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.JsonReader;
import android.util.Log;

import com.galvetro.sdk.data.db.realm.Bounding;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Info;
import com.galvetro.sdk.data.db.realm.KeyValueTracker;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.LocationEngineInfo;
import com.galvetro.sdk.data.db.realm.LocationMapping;
import com.galvetro.sdk.data.db.realm.NodeConvey;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.NodeToNodeRoute;
import com.galvetro.sdk.data.db.realm.Notification;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.TrackingContentKeyValue;
import com.galvetro.sdk.data.db.realm.TrackingItem;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.db.realm.UpdateTracker;
import com.galvetro.sdk.data.model.Analytics;
import com.galvetro.sdk.data.model.Categories;
import com.galvetro.sdk.data.model.Levels;
import com.galvetro.sdk.data.model.MappingConfigResponse;
import com.galvetro.sdk.data.model.Pois;
import com.galvetro.sdk.data.model.SyncResponse;
import com.galvetro.sdk.data.model.VenueLocation;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfMeasurement;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance serves one venue code on one host; public queries open their own short-lived Realm
 * instances, while a running update writes only through its UpdateTransactionThread.
 */
@SuppressLint({"CheckResult", "LogNotTimber"})
public class DataApi {

    private Context context;
    // Private app directory named from a hash of venue and host; it holds the Realm file, the
    // GeoJSON and fingerprint files and the icon directories, and every file name stored in a
    // tracker is relative to it.
    private File dataDir;
    // Sum of the step counts returned by the request methods started in saveInfo; it stays 0 until
    // saveInfo runs.
    private int totalSteps = 0;
    private RealmConfiguration realmConfig;
    private VenueApi venueApi;
    private VenueAssetApi locationApi;
    private String venueCode = "";
    private String baseHostUrl = "";
    // Shared empty list that findRoute returns when origin and destination are the same node and
    // overlap is true, so callers receive the same instance each time.
    static final List<NavigationPath> NO_PATHS = new ArrayList<>();
    // Guards loadState, completedSteps, totalSteps and the file and directory name fields; update
    // steps, icon writers, initialize and cancelUpdate all take it.
    private final Object dataLock = new Object();
    // Update lifecycle: FIRST_LOADED before any update, UPDATING while one runs, READY_UPDATED
    // after a commit, READY_NOTUPDATED when an update failed but older data remains, FAILED when
    // the update left no usable data.
    private LoadState loadState = LoadState.FIRST_LOADED;
    // Steps finished in the current update; compared with totalSteps to decide between a progress
    // report and the commit.
    private int completedSteps = 0;
    // Number of distinct category slugs with a logo URL in the current update; the category icon
    // step ends when categoryIconsDone reaches it.
    private int categoryIconCount = 0;
    // Incremented from io threads as icon downloads succeed or fail, hence atomic.
    private AtomicInteger categoryIconsDone = new AtomicInteger(0);
    private int poiIconCount = 0;
    private AtomicInteger poiIconsDone = new AtomicInteger(0);
    // The one GeoJSON file to remove after a successful commit: either the superseded file or a
    // new download that turned out not to be needed.
    private String geoJsonFileToDelete = null;
    // The GeoJSON file written by this update; cancelUpdate deletes it if the update fails.
    private String newGeoJsonFileName = null;
    // Old and new icon directory names: the old ones are removed after a commit, the new ones
    // after a failure. All four are reset at the start of initialize.
    private String oldCategoryIconsDir = null;
    private String newCategoryIconsDir = null;
    private String oldPoiIconsDir = null;
    private String newPoiIconsDir = null;
    // Registered update callbacks; holding the lock on this list also serialises delivery of
    // notifications to them.
    private final List<DataUpdateCallback> callbacks = new ArrayList<>();
    // Replaced by a fresh copy on every add or remove; notification loops iterate this copy.
    private List<DataUpdateCallback> callbackSnapshot = new ArrayList<>();
    // Guards syncState and finishedCount of the venue sync, which uses this lock instead of
    // dataLock.
    private final Object stateLock = new Object();
    // Venue sync state, using the same LoadState values as loadState.
    private LoadState syncState = LoadState.FIRST_LOADED;
    // How many of the two venue sync steps have ended, whether they succeeded or not.
    private int finishedCount = 0;
    private final List<DataUpdateCallback> initCallbacks = new ArrayList<>();
    private List<DataUpdateCallback> initCallbackSnapshot = new ArrayList<>();
    // Pending tracking item count that triggers an upload without force, and also the most items a
    // single upload sends.
    private final int pendingUploadThreshold;

    /**
     * Creates the API clients and the local Realm configuration for the given venue.
     * Data update starts when initialize() is called.
     */
    DataApi(Context context, String venueCode, String baseHostUrl, SDKConfig.ServerCredential credential) {
        // The application context is kept and used for resources, preferences, the package manager
        // and the data directory.
        this.context = context.getApplicationContext();
        this.venueCode = venueCode;
        this.baseHostUrl = baseHostUrl;
        // buildDataDirName derives the directory name from venue and host, so each pair gets its
        // own directory, which getDir creates if needed.
        dataDir = this.context.getDir(buildDataDirName(baseHostUrl, venueCode), Context.MODE_PRIVATE);
        Resources res = this.context.getResources();
        // The resource value is raised to at least 10: a configured 5 becomes 10, a configured 50
        // stays 50.
        pendingUploadThreshold = Math.max(res.getInteger(R.integer.cpn_report_item_pending_upload_threshold), 10);
        // Two clients share host and credentials but use separate timeouts: venueApi serves venue
        // data, icons and telemetry, locationApi serves location mapping and fingerprint data.
        venueApi = ApiClientFactory.buildClient(
                this.context,
                this.baseHostUrl,
                credential.clientId,
                credential.clientSecret,
                credential.username,
                credential.password,
                res.getInteger(R.integer.cpn_venue_data_connection_timeout_sec),
                res.getInteger(R.integer.cpn_venue_data_read_timeout_sec),
                res.getInteger(R.integer.cpn_venue_data_write_timeout_sec)).create(VenueApi.class);
        locationApi = ApiClientFactory.buildClient(
                this.context,
                this.baseHostUrl,
                credential.clientId,
                credential.clientSecret,
                credential.username,
                credential.password,
                res.getInteger(R.integer.cpn_location_data_connection_timeout_sec),
                res.getInteger(R.integer.cpn_location_data_read_timeout_sec),
                res.getInteger(R.integer.cpn_location_data_write_timeout_sec)).create(VenueAssetApi.class);
        // Realm has to be initialised before a configuration can be built.
        Realm.init(context);
        // A schema mismatch deletes the database instead of migrating it, so the next initialize
        // finds no Info and performs a full load.
        realmConfig = new RealmConfiguration.Builder()
                .directory(dataDir)
                .name("cpnVenueData.realm")
                .schemaVersion(1)
                .deleteRealmIfMigrationNeeded()
                .build();
    }

    /**
     * Add update callback.
     * If multiple callback are attached to an DataApi instance, callbacks will be called
     * in the order they are added.
     */
    public void addDataUpdateCallback(DataUpdateCallback callback) {
        // dataLock before callbacks, the order the update steps take them in.
        synchronized (dataLock) {
        // A null or already registered callback is ignored.
        synchronized (callbacks) {
            if (callback == null) {
                return;
            }
            if (callbacks.indexOf(callback) != -1) {
                return;
            }
            /* Initial notification of current status */
            synchronized (dataLock) {
                // A new callback first hears the current state, then later events. Example in
                // UPDATING: 3 of 8 steps gives (int)37.5 = 37; before saveInfo sets totalSteps,
                // 0/0 is NaN, which casts to 0.
                switch (loadState) {
                    case FIRST_LOADED:
                        break;
                    case READY_UPDATED:
                    case READY_NOTUPDATED:
                        // READY_NOTUPDATED also reports finished, because the previous data is
                        // still in place.
                        callback.onFinished();
                        break;
                    case UPDATING: {
                        int percent = (int)((double)completedSteps / totalSteps * 100);
                        callback.onProgress(percent);
                        break;
                    }
                    case FAILED:
                        callback.onFailed();
                        break;
                }
            }
            callbacks.add(callback);
            // A new list replaces the snapshot, so a loop still holding the old snapshot keeps its
            // own list.
            callbackSnapshot = new ArrayList<>(callbacks);
        }
        }
    }

    /**
     * Remove update callback.
     */
    public void removeDataUpdateCallback(DataUpdateCallback callback) {
        synchronized (callbacks) {
            if (callback == null) {
                return;
            }
            // Removing a callback that was never added leaves the list unchanged.
            callbacks.remove(callback);
            callbackSnapshot = new ArrayList<>(callbacks);
        }
    }

    // Starts an update only from FIRST_LOADED or FAILED; while one runs or after one has reached a
    // ready state, further calls return at once. The method holds dataLock throughout, so no
    // update step can run in the middle of it.
    public void initialize() {
        synchronized (dataLock) {
            if (loadState != LoadState.FIRST_LOADED && loadState != LoadState.FAILED) {
                return;
            }
            loadState = LoadState.UPDATING;
            // Per-update bookkeeping is reset so a retry after FAILED does not act on the previous
            // attempt's files or counts.
            completedSteps = 0;
            geoJsonFileToDelete = null;
            newGeoJsonFileName = null;
            oldCategoryIconsDir = null;
            newCategoryIconsDir = null;
            oldPoiIconsDir = null;
            newPoiIconsDir = null;
            Info oldInfo = null;
            try {
                // The stored Info is copied out of Realm so it stays usable after this instance
                // closes; it decides between a first load, a normal load and a venue switch.
                try (Realm realm = openRealm()) {
                    Info realmInfo = realm.where(Info.class).findFirst();
                    if (realmInfo != null) {
                        oldInfo = realm.copyFromRealm(realmInfo);
                    }
                }
            }
            catch (Exception e) {
                // If the database cannot be opened or read, the update ends FAILED without
                // starting a thread or notifying callbacks.
                loadState = LoadState.FAILED;
                return;
            }
            if (oldInfo == null) {
                /* Initial load. No old info to check */
                startUpdate(oldInfo);
            }
            else if (oldInfo.getBaseHostUrl().equals(baseHostUrl) &&
                     oldInfo.getVenueCode().equals(venueCode)) {
                /* Normal load, skip complete removal */
                startUpdate(oldInfo);
            }
            else {
                /* Load data for different venue, remove all old data */
                Log.i("DataApi", "Old data is irrelevant. Trigger complete removal");
                // The tracked files are deleted before the tables, while the trackers still name
                // them; a failure here is only logged and the table drop still runs.
                try {
                    try (Realm realm = openRealm()) {
                        /* Removing data from other files */
                        KeyValueTracker geoJsonTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_GEO_JSON").findFirst();
                        if (geoJsonTracker != null) {
                            deleteFiles(new File(dataDir, geoJsonTracker.getValue()));
                        }
                        KeyValueTracker catIconTracker =  realm.where(KeyValueTracker.class).equalTo("key", "GET_CATEGORY_ICONS").findFirst();
                        if (catIconTracker != null) {
                            deleteFiles(new File(dataDir, catIconTracker.getValue()));
                        }
                        KeyValueTracker poiIconTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_POI_ICONS").findFirst();
                        if (poiIconTracker != null) {
                            deleteFiles(new File(dataDir, poiIconTracker.getValue()));
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("DataApi", "Error in executing complete removal of old data");
                    e.printStackTrace();
                }
                /* Drop all tables in database */
                try (Realm realm = openRealm()) {
                    // All venue tables are cleared in one transaction; location engine data is
                    // left to ensureVenueInfo.
                    realm.beginTransaction();
                    realm.delete(Info.class);
                    realm.delete(Level.class);
                    realm.delete(Section.class);
                    realm.delete(Category.class);
                    realm.delete(Poi.class);
                    realm.delete(NodeInPath.class);
                    realm.delete(NodeConvey.class);
                    realm.delete(NodeToNodeRoute.class);
                    realm.delete(UpdateTracker.class);
                    realm.delete(Notification.class);
                    realm.commitTransaction();
                }
                // null makes getStoredLatestAt send 0 for every request and forces the full wipe in
                // saveInfo.
                startUpdate(null);
            }
        }
    }

    // Runs ensureVenueInfo on an io thread; its result is ignored and callers learn the outcome
    // only through the init callbacks.
    void startVenueSync() {
        Single.fromCallable(this::ensureVenueInfo)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    // Marks the sync as running, wipes stored location engine data when it belongs to another host
    // or venue, then starts the two fetches. The success and error handlers of both fetches report
    // to onVenueStepFinished.
    private Boolean ensureVenueInfo() {
        synchronized (stateLock) {
            // Only the first call, or one after a failed sync, proceeds; any other call returns
            // true without doing anything.
            if (syncState != LoadState.FIRST_LOADED && syncState != LoadState.FAILED) {
                return true;
            }
            syncState = LoadState.UPDATING;
            // finishedCount restarts so the two new steps count toward 2.
            finishedCount = 0;
        }
        // The check and any wipe happen in a single transaction.
        try (Realm realm = openRealm()) {
            realm.beginTransaction();
            LocationEngineInfo engineInfo = realm.where(LocationEngineInfo.class).findFirst();
            // Stored engine data counts as stale when no LocationEngineInfo exists or it names
            // another host or venue.
            if (engineInfo == null || (engineInfo != null &&
                                       (!engineInfo.getBaseHostUrl().equals(baseHostUrl) ||
                                        !engineInfo.getVenueCode().equals(venueCode)))) {
                Log.i("DataApi", "Current location engine data is unavailable or irrelevant. Trigger complete removal");
                /* Removing location engine data and other artifacts */
                realm.delete(LocationMapping.class);
                // Removing the version tracker makes the next version check find no local version
                // and download the data again.
                RealmResults<KeyValueTracker> kvs = realm.where(KeyValueTracker.class).equalTo("key", "GET_FINGERPRINT_VERSION").findAll();
                kvs.deleteAllFromRealm();
                KeyValueTracker fingerprintDataTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_FINGERPRINT_DATA").findFirst();
                if (fingerprintDataTracker != null) {
                    // The fingerprint file is deleted while its name can still be read from the
                    // tracker.
                    deleteFiles(new File(dataDir, fingerprintDataTracker.getValue()));
                    fingerprintDataTracker.deleteFromRealm();
                }
                realm.delete(LocationMapping.class);
                /* Update engine info */
                LocationEngineInfo newInfo = new LocationEngineInfo();
                newInfo.setVenueCode(this.venueCode);
                newInfo.setBaseHostUrl(this.baseHostUrl);
                realm.insertOrUpdate(newInfo);
            }
            realm.commitTransaction();
        }
        // Both fetches start after the commit, so their handlers see the cleared tables.
        fetchLocationMapping();
        fetchFingerprintVersion();
        return true;
    }

    // Works like addDataUpdateCallback for the venue sync; a running sync gives no progress, so a
    // callback added during UPDATING hears nothing until the sync ends.
    void addInitCallback(DataUpdateCallback callback) {
        // stateLock before initCallbacks, the order onVenueStepFinished takes them in.
        synchronized (stateLock) {
        synchronized (initCallbacks) {
            if (callback == null) {
                return;
            }
            if (initCallbacks.indexOf(callback) != -1) {
                return;
            }
            /* Initial notification of current status */
            synchronized (stateLock) {
                switch (syncState) {
                    case FIRST_LOADED:
                    case UPDATING:
                        break;
                    case READY_UPDATED:
                    case READY_NOTUPDATED:
                        callback.onFinished();
                        break;
                    case FAILED:
                        callback.onFailed();
                        break;
                }
            }
            initCallbacks.add(callback);
            initCallbackSnapshot = new ArrayList<>(initCallbacks);
        }
        }
    }

    void removeInitCallback(DataUpdateCallback callback) {
        synchronized (initCallbacks) {
            if (callback == null) {
                return;
            }
            initCallbacks.remove(callback);
            initCallbackSnapshot = new ArrayList<>(initCallbacks);
        }
    }

    // The reply arrives on an io thread; success and failure both count as the
    // GET_LOCATION_MAPPING step.
    void fetchLocationMapping() {
        Log.i("DataApi", "Trigger location mapping API");
        locationApi.getVenueConfig(venueCode)
                .subscribeOn(Schedulers.io())
                .subscribe(this::saveLocationMapping, this::onLocationMappingError);
    }

    private void saveLocationMapping(MappingConfigResponse mappingConfigResponse) {
        // A reply without scope keeps the stored mapping; the step still ends and
        // onVenueStepFinished decides from what is stored.
        if (mappingConfigResponse.getScope() != null) {
            try (Realm realm = openRealm()) {
                realm.beginTransaction();
                // The stored mapping is replaced as a whole, not merged.
                realm.delete(LocationMapping.class);
                realm.insertOrUpdate(mappingConfigResponse.getScope());
                realm.commitTransaction();
            }
        }
        else {
            Log.w("DataApi", "Location mapping API has empty return");
        }
        onVenueStepFinished("GET_LOCATION_MAPPING");
    }

    private void onLocationMappingError(Throwable throwable) {
        Log.e("DataApi", "Error downloading location mapping API");
        throwable.printStackTrace();
        onVenueStepFinished("GET_LOCATION_MAPPING");
    }

    void fetchFingerprintVersion() {
        Log.i("DataApi", "Trigger fingerprint data version API");
        locationApi.getOfflineDataVersion(venueCode)
                .subscribeOn(Schedulers.io())
                .subscribe(this::onFingerprintVersionCheck, this::onFingerprintVersionError);
    }

    // Scans the reply map for the data_version entry; without it the fingerprint step ends with no
    // download.
    private void onFingerprintVersionCheck(Map<String, String> responseMap) {
        String responseVenueVersion = null;
        for (Map.Entry<String, String> entry : responseMap.entrySet()) {
            if (entry.getKey().equals("data_version")) {
                responseVenueVersion = entry.getValue();
                break;
            }
        }
        if (responseVenueVersion == null) {
            Log.e("DataApi", "Error obtaining fingerprint data version from response");
            onVenueStepFinished("GET_FINGERPRINT_DATA");
            return;
        }
        String localVenueVersion = null;
        // Reads the locally recorded fingerprint version, if any.
        try (
                Realm realm = openRealm()) {
            KeyValueTracker versionTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_FINGERPRINT_VERSION").findFirst();
            if (versionTracker != null) {
                localVenueVersion = versionTracker.getValue();
            }
        }
        // Versions are compared as numbers. A missing local version, or one below the server's
        // (e.g. local "9", remote "10"), triggers a download. An equal or later version skips it.
        if (localVenueVersion == null || Long.parseLong(localVenueVersion) < Long.parseLong(responseVenueVersion)) {
            downloadFingerprintData(responseVenueVersion);
        }
        else {
            Log.i("DataApi", "Current fingerprint data is already up-to-date");
            onVenueStepFinished("GET_FINGERPRINT_DATA");
        }
    }

    private void onFingerprintVersionError(Throwable throwable) {
        Log.e("DataApi", "Error getting fingerprint data version");
        throwable.printStackTrace();
        onVenueStepFinished("GET_FINGERPRINT_DATA");
    }

    // The server version is carried through to saveFingerprintData, so the version tracker is
    // written only together with the file it describes.
    void downloadFingerprintData(String venueVersion) {
        Log.i("DataApi", "Trigger fingerprint data download API");
        locationApi.getOfflineDataZip(venueCode)
                .subscribeOn(Schedulers.io())
                .subscribe(data -> saveFingerprintData(venueVersion, data), this::onFingerprintDataError);
    }

    private void saveFingerprintData(String venueVersion, ResponseBody fingerprintZip) {
        // The file name carries the current time in milliseconds, so each download lands in a new
        // file and the previous one can be deleted on its own.
        String tmpFileName = "fingerprint_" + String.valueOf(Calendar.getInstance().getTime().getTime());
        try {
            // copyStream closes both the response stream and the output file.
            copyStream(fingerprintZip.byteStream(), new File(dataDir, tmpFileName));
        }
        catch (Exception e) {
            // A failed copy leaves both trackers unchanged and still ends the step.
            Log.e("DataApi", "Error saving new fingerprint");
            e.printStackTrace();
            onVenueStepFinished("GET_FINGERPRINT_DATA");
            return;
        }
        try (Realm realm = openRealm()) {
            realm.beginTransaction();
            KeyValueTracker fingerprintDataTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_FINGERPRINT_DATA").findFirst();
            // The previous file is removed before its tracker is replaced; the new file tracker
            // and the version tracker are written in the same transaction.
            if (fingerprintDataTracker != null) {
                deleteFiles(new File(dataDir, fingerprintDataTracker.getValue()));
            }
            fingerprintDataTracker = new KeyValueTracker();
            fingerprintDataTracker.setKey("GET_FINGERPRINT_DATA");
            fingerprintDataTracker.setValue(tmpFileName);
            realm.insertOrUpdate(fingerprintDataTracker);
            KeyValueTracker versionTracker = new KeyValueTracker();
            versionTracker.setKey("GET_FINGERPRINT_VERSION");
            versionTracker.setValue(venueVersion);
            realm.insertOrUpdate(versionTracker);
            realm.commitTransaction();
        }
        onVenueStepFinished("GET_FINGERPRINT_DATA");
    }

    private void onFingerprintDataError(Throwable throwable) {
        Log.e("DataApi", "Error getting fingerprint data");
        throwable.printStackTrace();
        onVenueStepFinished("GET_FINGERPRINT_DATA");
    }

    // Counts the two venue sync steps under stateLock; on the second it decides the outcome from
    // what is stored, not from what this sync downloaded. Example: the mapping download fails, but
    // a mapping from an earlier sync and a fingerprint tracker exist, so syncState becomes
    // READY_UPDATED.
    private void onVenueStepFinished(String step) {
        synchronized (stateLock) {
            finishedCount++;
            Log.i("DataApi", String.format("Finish %s %d/%d", step, finishedCount, 2));
            if (finishedCount < 2) {
                return;
            }
            /* All venue-specific parts are downloaded */
            try (Realm realm = openRealm()) {
                boolean hasValidLocationMapping = realm.where(LocationMapping.class).count() != 0;
                boolean hasValidFingerprint = realm.where(KeyValueTracker.class).equalTo("key", "GET_FINGERPRINT_DATA").count() != 0;
                boolean initialized = hasValidLocationMapping && hasValidFingerprint;
                if (initialized) {
                    syncState = LoadState.READY_UPDATED;
                }
                else {
                    syncState = LoadState.FAILED;
                }

                // Init callbacks are called in registration order while stateLock is held.
                synchronized (initCallbacks) {
                    for (DataUpdateCallback cb : initCallbackSnapshot) {
                        if (initialized) {
                            cb.onFinished();
                        }
                        else {
                            cb.onFailed();
                        }
                    }
                }
            }
        }
    }

    // Each update gets its own transaction thread; beginUpdate is queued on it and runs once the
    // thread's Realm has been opened in onLooperPrepared.
    private void startUpdate(Info currentInfo) {
        UpdateTransactionThread realmTxnThread = new UpdateTransactionThread();
        realmTxnThread.start();
        realmTxnThread.post(realm -> beginUpdate(realmTxnThread, currentInfo, realm));
    }

    // Opens the transaction that stays open across every step of this update, so other Realm
    // instances see the new data only after the commit in onUpdateStepFinished. If
    // beginTransaction throws, the update is cancelled at once.
    private void beginUpdate(UpdateTransactionThread realmTxnThread, Info currentInfo, Realm realm) {
        boolean updateSuccess = false;
        try {
            realm.beginTransaction();
            updateSuccess = true;
        }
        catch (Exception e) {}
        if (updateSuccess) {
            // The info request starts only after the transaction is open.
            triggerInfoApi(realmTxnThread, currentInfo);
        }
        else {
            failUpdate(currentInfo, realmTxnThread);
        }
    }

    // The info reply arrives on an io thread and is handed to the transaction thread by applyInfo.
    private void triggerInfoApi(UpdateTransactionThread realmTxnThread, Info currentInfo) {
        Log.i("DataApi", "Trigger info API");
        venueApi.getVenueInfo(venueCode)
                .subscribeOn(Schedulers.io())
                .subscribe(newInfo -> applyInfo(realmTxnThread, currentInfo, newInfo), throwable -> onInfoApiError(currentInfo, realmTxnThread, throwable));
    }

    private void onInfoApiError(Info currentInfo, UpdateTransactionThread realmTxnThread, Throwable error) {
        Log.e("DataApi", "Cannot trigger info API");
        error.printStackTrace();
        failUpdate(currentInfo, realmTxnThread);
    }

    // Realm writes must run on the thread that owns the open transaction, so the reply is posted
    // there.
    private void applyInfo(UpdateTransactionThread realmTxnThread, Info currentInfo, Info newInfo) {
        realmTxnThread.post(realm -> saveInfo(currentInfo, newInfo, realmTxnThread, realm));
    }

    // Stores the new Info, wiping venue data when it no longer matches, then starts every part
    // request and sums their step counts. It runs on the transaction thread, so every save task
    // those requests post runs after it returns, with totalSteps already complete.
    private void saveInfo(Info oldInfo, Info newInfo, UpdateTransactionThread realmTxnThread, Realm realm) {
        synchronized (dataLock) {
            // A cancelled update is not continued.
            if (loadState != LoadState.UPDATING) {
                return;
            }
            /* Handle info update */
            String oldGeodataVersion = oldInfo == null ? null : oldInfo.getGeodataVersion();
            String newGeodataVersion = newInfo.getGeodataVersion();
            String oldDataset = oldInfo == null ? null : oldInfo.getDataset();
            String newDataset = newInfo.getDataset();
            // Removal happens when there is no old Info, the geodata version changed, or the
            // dataset changed. Example: old dataset "a" and new null gives removal; both null
            // gives none; "a" and "a" gives none.
            boolean dataNeedsRemoval =
                    (oldInfo == null) ||
                    !oldGeodataVersion.equals(newGeodataVersion) ||
                    (oldDataset != null || newDataset != null) &&
                            (oldDataset == null || newDataset == null || !oldDataset.equals(newDataset));
            if (dataNeedsRemoval) {
                // These deletes belong to the open transaction, so a later failure rolls them back
                // together with the new rows.
                realm.delete(Info.class);
                realm.delete(Level.class);
                realm.delete(Section.class);
                realm.delete(Category.class);
                realm.delete(Poi.class);
                realm.delete(NodeInPath.class);
                realm.delete(NodeConvey.class);
                realm.delete(NodeToNodeRoute.class);
                realm.delete(UpdateTracker.class);
                realm.delete(Notification.class);
            }
            // Host and venue are stored with the Info so the next initialize can tell a venue
            // switch from a normal load.
            newInfo.setBaseHostUrl(baseHostUrl);
            newInfo.setVenueCode(venueCode);
            realm.insertOrUpdate(newInfo);
        }
        synchronized (dataLock) {
            // Step counts: GeoJSON 1, levels 1, POIs 4, sections 1, paths 1, notifications 1 or 0,
            // giving 8 or 9 in total.
            completedSteps = 0;
            totalSteps = 0;
            totalSteps += triggerGeoJsonApi(realmTxnThread, oldInfo);
            totalSteps += triggerLevelApi(realmTxnThread, oldInfo);
            totalSteps += triggerPoiApi(realmTxnThread, oldInfo, newInfo.getDataset());
            totalSteps += triggerSectionApi(realmTxnThread, oldInfo);
            totalSteps += triggerPathApi(realmTxnThread, oldInfo, newInfo.getDataset());
            totalSteps += triggerNotificationApi(realmTxnThread, oldInfo);
        }
    }

    // Sends the stored latest_at for GeoJSON, or 0 when there is no old Info; the reply is written
    // to disk by saveGeoJson on an io thread.
    private int triggerGeoJsonApi(UpdateTransactionThread realmTxnThread, Info currentInfo) {
        Log.i("DataApi", "Trigger GeoJson API");
        venueApi.getVenueGeoJson(venueCode, "lnglat", "mapbox", "all", getStoredLatestAt("GET_GEO_JSON", currentInfo))
                .subscribeOn(Schedulers.io())
                .subscribe(response -> saveGeoJson(currentInfo, realmTxnThread, response), throwable -> onGeoJsonApiError(currentInfo, realmTxnThread, throwable));
        return 1;
    }

    private void onGeoJsonApiError(Info currentInfo, UpdateTransactionThread realmTxnThread, Throwable error) {
        Log.e("DataApi", "Cannot trigger GeoJson API");
        error.printStackTrace();
        failUpdate(currentInfo, realmTxnThread);
    }

    // Writes the reply to a new timestamp-named file and records its name first, so a failed
    // update deletes it, then reads latest_at from the file.
    private void saveGeoJson(Info currentInfo, UpdateTransactionThread realmTxnThread, ResponseBody geoJsonFile) throws IOException {
        String tmpFileName = "current_geojson_" + String.valueOf(Calendar.getInstance().getTime().getTime());
        newGeoJsonFileName = tmpFileName;
        // The empty file exists from this point, before the copy starts.
        new FileOutputStream(new File(dataDir, tmpFileName)).close();
        try {
            copyStream(geoJsonFile.byteStream(), new File(dataDir, tmpFileName));
            processGeoJsonFile(tmpFileName, currentInfo, realmTxnThread);
        }
        catch (Exception e) {
            // A failed copy cancels the whole update.
            failUpdate(currentInfo, realmTxnThread);
        }
    }

    // Reads only top-level keys until latest_at is found, skipping other values; a file without
    // latest_at leaves -1, which makes saveGeoJsonInfo take the file as the new data.
    private void processGeoJsonFile(String tmpFileName, Info currentInfo, UpdateTransactionThread realmTxnThread) {
        Log.i("DataApi", "Process GeoJSON file");
        long latestAt = -1;
        JsonReader reader = null;
        Exception error = null;
        try {
            reader = new JsonReader(new FileReader(new File(dataDir, tmpFileName)));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("latest_at")) {
                    latestAt = reader.nextLong();
                    break;
                }
                else {
                    reader.skipValue();
                }
            }
            // The close below covers the path where parsing threw before reaching this line.
            reader.close();
        }
        catch (Exception e) {
            error = e;
        }
        if (reader != null) {
            try {
                reader.close();
            }
            catch (Exception e) {}
        }
        if (error != null) {
            Log.e("DataApi", "Error processing GeoJSON file");
            error.printStackTrace();
            // A parse failure queues the new file for deletion and cancels the update.
            geoJsonFileToDelete = tmpFileName;
            failUpdate(currentInfo, realmTxnThread);
        }
        else {
            long finalLatestAt = latestAt;
            // The decision runs on the transaction thread, where the tracker rows are written.
            realmTxnThread.post(realm -> saveGeoJsonInfo(finalLatestAt, tmpFileName, realmTxnThread, realm));
        }
    }

    // A latest_at of -1 means the new file replaces the stored one, and the old file name is kept
    // for deletion after the commit. Otherwise the stored file stays and the new download is
    // queued for deletion instead. In both cases geoJsonFileToDelete names the single file to remove
    // when the update succeeds; a failed update removes the new download (newGeoJsonFileName).
    private void saveGeoJsonInfo(long latestAt, String tmpFileName, UpdateTransactionThread realmTxnThread, Realm realm) {
        synchronized (dataLock) {
            recordUpdateTracker("GET_GEO_JSON", latestAt, realm);
            KeyValueTracker geoJsonTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_GEO_JSON").findFirst();
            if (latestAt == -1) { // Old data has expired
                Log.i("DataApi", "New GeoJson file available");
                if (geoJsonTracker != null) {
                    geoJsonFileToDelete = geoJsonTracker.getValue();
                }
                geoJsonTracker = new KeyValueTracker();
                geoJsonTracker.setKey("GET_GEO_JSON");
                geoJsonTracker.setValue(tmpFileName);
                realm.insertOrUpdate(geoJsonTracker);
            }
            else { // Old GeoJSON data file is still valid
                geoJsonFileToDelete = tmpFileName;
                Log.i("DataApi", String.format("Old GeoJson file (%s) is still valid. No update needed", geoJsonTracker.getValue()));
            }
            // GeoJSON counts as one step whichever branch ran.
            onUpdateStepFinished("GET_GEO_JSON", realm, realmTxnThread);
        }
    }

    private int triggerLevelApi(UpdateTransactionThread realmTxnThread, Info currentInfo) {
        Log.i("DataApi", "Trigger level API");
        // Level replies are handled on the transaction thread through onLevelsResponse.
        venueApi.getVenueLevels(venueCode, "all", getStoredLatestAt("GET_LEVELS", currentInfo))
                .subscribeOn(Schedulers.io())
                .subscribe(levels -> onLevelsResponse(realmTxnThread, levels), error -> onLevelApiError(currentInfo, realmTxnThread, error));
        return 1;
    }

    private void onLevelApiError(Info currentInfo, UpdateTransactionThread realmTxnThread, Throwable error) {
        Log.e("DataApi", "Cannot trigger level API");
        error.printStackTrace();
        failUpdate(currentInfo, realmTxnThread);
    }

    private void onLevelsResponse(UpdateTransactionThread realmTxnThread, Levels levels) {
        realmTxnThread.post(realm -> saveLevels(levels, realmTxnThread, realm));
    }

    // A reply without latest_at replaces all levels and records the current time; one with
    // latest_at keeps the stored levels and records the server value.
    private void saveLevels(Levels levels, UpdateTransactionThread realmTxnThread, Realm realm) {
        synchronized (dataLock) {
            if (loadState != LoadState.UPDATING) {
                return;
            }
            if (levels.getLatestAt() == null) { // Not using incremental update
                recordUpdateTracker("GET_LEVELS", -1, realm);
                realm.delete(Level.class);
                realm.insertOrUpdate(levels.getLevels());
            }
            else { // Incremental-only update
                recordUpdateTracker("GET_LEVELS", levels.getLatestAt(), realm);
            }
            onUpdateStepFinished("GET_LEVELS", realm, realmTxnThread);
        }
    }

    // Returns 4 because this request leads to four steps: GET_POI_ICONS and GET_POIS in savePois,
    // then GET_CATEGORY_ICONS and GET_CATEGORIES from the category request that savePois starts.
    private int triggerPoiApi(UpdateTransactionThread realmTxnThread, Info currentInfo, String dataset) {
        Log.i("DataApi", "Trigger POI API");
        venueApi.getVenuePois(venueCode, "all", getStoredLatestAt("GET_POIS", currentInfo), dataset)
                .subscribeOn(Schedulers.io())
                .subscribe(pois -> onPoisResponse(realmTxnThread, currentInfo, pois), error -> onPoiApiError(currentInfo, realmTxnThread, error));
        return 4;
    }

    private void onPoiApiError(Info currentInfo, UpdateTransactionThread realmTxnThread, Throwable error) {
        Log.e("DataApi", "Cannot trigger section API");
        error.printStackTrace();
        failUpdate(currentInfo, realmTxnThread);
    }

    private void onPoisResponse(UpdateTransactionThread realmTxnThread, Info currentInfo, Pois pois) {
        realmTxnThread.post(realm -> savePois(pois, realmTxnThread, currentInfo, realm));
    }

    // On a full reply, replaces categories and POIs, creates a new icon directory, points the
    // GET_POI_ICONS tracker at it and downloads one icon per POI code with a map icon URL; the
    // previous directory is kept in oldPoiIconsDir for deletion after the commit. An incremental
    // reply keeps the POIs and ends the icon step at once.
    private void savePois(Pois pois, UpdateTransactionThread realmTxnThread, Info currentInfo, Realm realm) {
        synchronized (dataLock) {
            if (loadState != LoadState.UPDATING) {
                return;
            }
            if (pois.getLatestAt() == null) { // Not using incremental update
                recordUpdateTracker("GET_POIS", -1, realm);
                // Categories are deleted here as well; the category save runs later on the same
                // thread, so its rows land after this delete.
                realm.delete(Category.class);
                realm.delete(Poi.class);
                realm.insertOrUpdate(pois.getPoi());
                // A timestamp-named directory, poi_icon_ followed by the current milliseconds, so
                // new icons never overwrite the ones in use.
                newPoiIconsDir = "poi_icon_" + String.valueOf(Calendar.getInstance().getTime().getTime());
                File poiIconDir = new File(dataDir, newPoiIconsDir);
                poiIconDir.mkdir();
                KeyValueTracker poiTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_POI_ICONS").findFirst();
                if (poiTracker != null) {
                    oldPoiIconsDir = poiTracker.getValue();
                }
                poiTracker = new KeyValueTracker();
                poiTracker.setKey("GET_POI_ICONS");
                poiTracker.setValue(newPoiIconsDir);
                realm.insertOrUpdate(poiTracker);
                // Keyed by POI code: POIs sharing a code lead to one download, and the later POI's
                // URL wins.
                Map<String, String> iconUrls = new HashMap<>();
                for (Poi poi : pois.getPoi()) {
                    String mapIconUrl = poi.getMapIconUrl();
                    if (mapIconUrl != null) {
                        iconUrls.put(poi.getCode(), mapIconUrl);
                    }
                }
                // Example: 5 POIs of which 3 have icon URLs give poiIconCount 3, and the step ends
                // when the third download succeeds or fails.
                poiIconCount = iconUrls.size();
                if (poiIconCount == 0) { // No POI icons need updating
                    onUpdateStepFinished("GET_POI_ICONS", realm, realmTxnThread);
                }
                else {
                    // The counter is reset before any download is started and can report.
                    poiIconsDone.set(0);
                    for (Map.Entry<String, String> iconEntry : iconUrls.entrySet()) {
                        downloadPoiIcon(iconEntry.getKey(), iconEntry.getValue(), poiIconDir, realmTxnThread);
                    }
                }
            }
            else { // Incremental-only update
                recordUpdateTracker("GET_POIS", pois.getLatestAt(), realm);
                // No icons change here, so the icon step ends at once and all four steps counted
                // by triggerPoiApi still finish.
                onUpdateStepFinished("GET_POI_ICONS", realm, realmTxnThread);
            }
            onUpdateStepFinished("GET_POIS", realm, realmTxnThread);
            // The category request starts only after the POI save, which matters for the category
            // delete above.
            triggerCategoryApi(realmTxnThread, currentInfo);
        }
    }

    private void downloadPoiIcon(String poiCode, String poiMapIconUrl, File poiIconDir, UpdateTransactionThread realmTxnThread) {
        Log.i("DataApi", "Download POI icon " + poiCode);
        // Each icon is fetched on an io thread; success goes to writePoiIcon, failure still counts
        // toward poiIconCount.
        venueApi.fetchUrl(poiMapIconUrl)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> writePoiIcon(poiIconDir, poiCode, realmTxnThread, response), err -> onPoiIconError(poiCode, realmTxnThread, err));
    }

    private void onPoiIconError(String poiCode, UpdateTransactionThread realmTxnThread, Throwable error) {
        Log.e("DataApi", "Error downloading POI icon " + poiCode);
        error.printStackTrace();
        // A failed icon still counts, so the step ends once every download has reported.
        onPoiIconDone(false, realmTxnThread);
    }

    private void writePoiIcon(File poiIconDir, String poiCode, UpdateTransactionThread realmTxnThread, ResponseBody iconBody) {
        try {
            synchronized (dataLock) {
                // Once the update has ended, a late reply is dropped without counting. The icon is
                // written under the lock, so an update cancelled meanwhile removes it with its
                // directory.
                if (loadState != LoadState.UPDATING) {
                    return;
                }
                // A body that does not decode as an image gives null and is handled like a
                // download error.
                Bitmap poiIconBitmap = BitmapFactory.decodeStream(iconBody.byteStream());
                if (poiIconBitmap == null) {
                    throw new RuntimeException();
                }
                // resolveInDir rejects a code that would place the file outside the icon
                // directory; that error counts as a failed icon.
                try (FileOutputStream iconOut = new FileOutputStream(resolveInDir(poiIconDir, poiCode))) {
                    // The icon is re-encoded as PNG whatever format was downloaded.
                    poiIconBitmap.compress(Bitmap.CompressFormat.PNG, 100, iconOut);
                }
            }
            onPoiIconDone(true, realmTxnThread);
        }
        catch (Exception e) {
            Log.e("DataApi", "Error downloading POI icon " + poiCode);
            e.printStackTrace();
            onPoiIconDone(false, realmTxnThread);
        }
    }

    // Started from savePois; its steps are already part of triggerPoiApi's 4.
    private void triggerCategoryApi(UpdateTransactionThread realmTxnThread, Info currentInfo) {
        Log.i("DataApi", "Trigger category API");
        venueApi.getVenueCategories(venueCode, "all", getStoredLatestAt("GET_CATEGORIES", currentInfo))
                .subscribeOn(Schedulers.io())
                .subscribe(categories -> onCategoriesResponse(realmTxnThread, categories), error -> onCategoryApiError(currentInfo, realmTxnThread, error));
    }

    private void onCategoriesResponse(UpdateTransactionThread realmTxnThread, Categories categories) {
        realmTxnThread.post(realm -> saveCategories(categories, realmTxnThread, realm));
    }

    // Records latest_at or the current time; when the reply has data, points GET_CATEGORY_ICONS at
    // a new directory, downloads one icon per slug with a logo URL and upserts the categories, and
    // without data the icon step ends at once. Categories are not deleted here.
    private void saveCategories(Categories categories, UpdateTransactionThread realmTxnThread, Realm realm) {
        synchronized (dataLock) {
            if (loadState != LoadState.UPDATING) {
                return;
            }
            if (categories.getLatestAt() == null) { // Not using incremental update
                recordUpdateTracker("GET_CATEGORIES", -1, realm);
            }
            else { // Incremental-only update
                recordUpdateTracker("GET_CATEGORIES", categories.getLatestAt(), realm);
            }
            Categories.Data data = categories.getData();
            if (data != null) {
                newCategoryIconsDir = "category_icon_" + String.valueOf(Calendar.getInstance().getTime().getTime());
                File catIconDir = new File(dataDir, newCategoryIconsDir);
                catIconDir.mkdir();
                KeyValueTracker catIconTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_CATEGORY_ICONS").findFirst();
                if (catIconTracker != null) {
                    oldCategoryIconsDir = catIconTracker.getValue();
                }
                catIconTracker = new KeyValueTracker();
                catIconTracker.setKey("GET_CATEGORY_ICONS");
                catIconTracker.setValue(newCategoryIconsDir);
                realm.insertOrUpdate(catIconTracker);
                // Amenity and occupant categories are stored together, told apart by the type set
                // here.
                List<Category> categoryList = new LinkedList<>();
                // Keyed by slug: when an amenity and an occupant category share a slug, the
                // occupant URL, added later, is used and one file is written.
                Map<String, String> iconUrls = new HashMap<>();
                categoryIconCount = 0;
                if (data.getAmenityCategories() != null) {
                    for (Category amenityCat : data.getAmenityCategories()) {
                        amenityCat.setType("amenity");
                        categoryList.add(amenityCat);
                        String slug = amenityCat.getSlug();
                        String logoUrl = amenityCat.getLogoUrl();
                        if (logoUrl != null) {
                            iconUrls.put(slug, logoUrl);
                        }
                    }
                }
                if (data.getOccupantCategories() != null) {
                    for (Category occupantCat : data.getOccupantCategories()) {
                        occupantCat.setType("occupant");
                        categoryList.add(occupantCat);
                        String slug = occupantCat.getSlug();
                        String logoUrl = occupantCat.getLogoUrl();
                        if (logoUrl != null) {
                            iconUrls.put(slug, logoUrl);
                        }
                    }
                }
                // Example: 4 categories where 2 share a slug and 1 has no logo give 2 downloads.
                categoryIconCount = iconUrls.size();
                if (categoryIconCount == 0) { // No category icons need download
                    onUpdateStepFinished("GET_CATEGORY_ICONS", realm, realmTxnThread);
                }
                else {
                    categoryIconsDone.set(0);
                    for (Map.Entry<String, String> iconEntry : iconUrls.entrySet()) {
                        downloadCategoryIcon(iconEntry.getKey(), iconEntry.getValue(), catIconDir, realmTxnThread);
                    }
                }
                // The rows are written after the downloads start but within this same task; the
                // icon writers wait for dataLock, which is held here.
                realm.insertOrUpdate(categoryList);
            }
            else {
                onUpdateStepFinished("GET_CATEGORY_ICONS", realm, realmTxnThread);
            }
            onUpdateStepFinished("GET_CATEGORIES", realm, realmTxnThread);
        }
    }

    private void onCategoryApiError(Info currentInfo, UpdateTransactionThread realmTxnThread, Throwable error) {
        Log.e("DataApi", "Cannot trigger category API");
        error.printStackTrace();
        failUpdate(currentInfo, realmTxnThread);
    }

    private void downloadCategoryIcon(String catCode, String catIconUrl, File catIconDir, UpdateTransactionThread realmTxnThread) {
        Log.i("DataApi", "Download category icon " + catCode);
        venueApi.fetchUrl(catIconUrl)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> writeCategoryIcon(catIconDir, catCode, realmTxnThread, response), err -> onCategoryIconError(catCode, realmTxnThread, err));
    }

    private void onCategoryIconError(String catCode, UpdateTransactionThread realmTxnThread, Throwable error) {
        Log.e("DataApi", "Error downloading category icon " + catCode);
        error.printStackTrace();
        onCategoryIconDone(false, realmTxnThread);
    }

    // Decodes the image and scales it so the shorter side becomes 64 pixels with the aspect ratio
    // kept, then stores it as PNG named by slug.
    private void writeCategoryIcon(File catIconDir, String catCode, UpdateTransactionThread realmTxnThread, ResponseBody iconBody) {
        try {
            // The icon is written under the lock, so an update cancelled meanwhile removes it with
            // its directory.
            synchronized (dataLock) {
                if (loadState != LoadState.UPDATING) {
                    return;
                }
                Bitmap catIconBitmap = BitmapFactory.decodeStream(iconBody.byteStream());
                if (catIconBitmap == null) {
                    throw new RuntimeException();
                }
                int scaledWidth = 64;
                int scaledHeight = 64;
                // Example: 128 by 256 is taller than wide, so width stays 64 and height becomes
                // 256 * 64/128 = 128. A square 100 by 100 takes the else branch and becomes 64 by
                // 64; 300 by 150 becomes 128 by 64.
                if (catIconBitmap.getWidth() < catIconBitmap.getHeight()) {
                    scaledHeight = (int)(catIconBitmap.getHeight() * ((float)64 / catIconBitmap.getWidth()));
                }
                else {
                    scaledWidth = (int)(catIconBitmap.getWidth() * ((float)64 / catIconBitmap.getHeight()));
                }
                Bitmap iconScaled = Bitmap.createScaledBitmap(catIconBitmap, scaledWidth, scaledHeight, true);
                try (FileOutputStream iconOut = new FileOutputStream(resolveInDir(catIconDir, catCode))) {
                    iconScaled.compress(Bitmap.CompressFormat.PNG, 100, iconOut);
                }
            }
            onCategoryIconDone(true, realmTxnThread);
        }
        catch (Exception e) {
            Log.e("DataApi", "Error downloading category icon " + catCode);
            e.printStackTrace();
            onCategoryIconDone(false, realmTxnThread);
        }
    }

    private int triggerSectionApi(UpdateTransactionThread realmTxnThread, Info currentInfo) {
        Log.i("DataApi", "Trigger section API");
        // Section replies are parsed on the io thread with a streaming reader, and the result is
        // posted to the transaction thread.
        venueApi.getSectionGeometry(venueCode, "all", getStoredLatestAt("GET_SECTIONS", currentInfo))
                .subscribeOn(Schedulers.io())
                .subscribe(response -> onSectionResponse(currentInfo, realmTxnThread, response), throwable -> onSectionApiFailure(currentInfo, realmTxnThread, throwable));
        return 1;
    }

    private void onSectionApiFailure(Info currentInfo, UpdateTransactionThread realmTxnThread, Throwable throwable) {
        Log.e("DataApi", "Cannot trigger section API");
        throwable.printStackTrace();
        failUpdate(currentInfo, realmTxnThread);
    }

    private void onSectionResponse(Info currentInfo, UpdateTransactionThread realmTxnThread, ResponseBody sectionBody) {
        parseSections(sectionBody, currentInfo, realmTxnThread);
    }

    // Collects sections from the data array, reading code, zone_code, wsen, category, name and
    // bounding from each object and skipping other keys. Reading of top-level keys stops as soon
    // as a latest_at value has been read.
    private void parseSections(ResponseBody sectionBody, Info currentInfo, UpdateTransactionThread realmTxnThread) {
        long latestAt = -1;
        JsonReader reader = new JsonReader(new InputStreamReader(sectionBody.byteStream()));
        List<Section> sectionList = new LinkedList<>();
        Exception e = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "latest_at": {
                        latestAt = reader.nextLong();
                        break;
                    }
                    case "data": {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            Section section = new Section();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                switch (reader.nextName()) {
                                    case "code": {
                                        section.setCode(reader.nextString());
                                        break;
                                    }
                                    case "zone_code": {
                                        section.setZoneCode(reader.nextString());
                                        break;
                                    }
                                    // Exactly four numbers are expected; a different count makes
                                    // the reader throw, which fails the update.
                                    case "wsen": {
                                        RealmList<Double> realmWsen = new RealmList<>();
                                        reader.beginArray();
                                        realmWsen.add(reader.nextDouble());
                                        realmWsen.add(reader.nextDouble());
                                        realmWsen.add(reader.nextDouble());
                                        realmWsen.add(reader.nextDouble());
                                        reader.endArray();
                                        section.setWsen(realmWsen);
                                        break;
                                    }
                                    case "category": {
                                        section.setCategory(reader.nextString());
                                        break;
                                    }
                                    case "name": {
                                        section.setName(parseTranslatable(reader));
                                        break;
                                    }
                                    case "bounding": {
                                        Bounding bounding = new Bounding();
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            switch (reader.nextName()) {
                                                case "type": {
                                                    bounding.setType(reader.nextString());
                                                    break;
                                                }
                                                // The nested arrays are flattened into one list of
                                                // alternating values: [[[1,2],[3,4]]] becomes 1, 2,
                                                // 3, 4.
                                                case "coordinates": {
                                                    RealmList<Double> realmCoord = new RealmList<>();
                                                    reader.beginArray();
                                                    while (reader.hasNext()) {
                                                        reader.beginArray();
                                                        while (reader.hasNext()) {
                                                            reader.beginArray();
                                                            realmCoord.add(reader.nextDouble());
                                                            realmCoord.add(reader.nextDouble());
                                                            reader.endArray();
                                                        }
                                                        reader.endArray();
                                                    }
                                                    bounding.setCoordinates(realmCoord);
                                                    reader.endArray();
                                                    break;
                                                }
                                                default: {
                                                    reader.skipValue();
                                                }
                                            }
                                        }
                                        reader.endObject();
                                        section.setBounding(bounding);
                                        break;
                                    }
                                    default: {
                                        reader.skipValue();
                                    }
                                }
                            }
                            reader.endObject();
                            sectionList.add(section);
                        }
                        reader.endArray();
                        break;
                    }
                    default: {
                        reader.skipValue();
                    }
                }
                // Once latest_at is known the loop ends, whether data came before it or not.
                if (latestAt != -1) {
                    break;
                }
            }
        }
        catch (Exception ex) {
            e = ex;
        }
        // Closing the reader also closes the response stream; a close error is ignored.
        try {
            reader.close();
        }
        catch (Exception ec) {}
        if (e != null) {
            Log.e("DataApi", "Error processing section data");
            e.printStackTrace();
            failUpdate(currentInfo, realmTxnThread);
        }
        else {
            if (latestAt != -1) {
                Log.i("DataApi", "Old section is still valid");
            }
            long finalLatestAt = latestAt;
            // The parsed list is posted even when latest_at was found; finishSections then ignores
            // it.
            realmTxnThread.post(realm -> finishSections(finalLatestAt, sectionList, realmTxnThread, realm));
        }
    }

    // latestAt -1 replaces all sections with the parsed list; any other value keeps the stored
    // sections and only records the value.
    private void finishSections(long latestAt, List<Section> sectionList, UpdateTransactionThread realmTxnThread, Realm realm) {
        synchronized (dataLock) {
            recordUpdateTracker("GET_SECTIONS", latestAt, realm);
            if (latestAt == -1) { // Old data has expired
                realm.delete(Section.class);
                realm.insertOrUpdate(sectionList);
            }
            else {
                // Old section data is still valid. No update required
            }
            onUpdateStepFinished("GET_SECTIONS", realm, realmTxnThread);
        }
    }

    // When the resource flag disables the API, no request starts and 0 steps are returned, so
    // totalSteps is 8 instead of 9.
    private int triggerNotificationApi(UpdateTransactionThread realmTxnThread, Info currentInfo) {
        Resources res = context.getResources();
        if (!res.getBoolean(R.bool.cpn_enable_notification_api)) {
            Log.i("DataApi", "Notifications API disabled");
            return 0;
        }
        Log.i("DataApi", "Trigger Notifications API");
        venueApi.getVenueNotifications(venueCode, "all", getStoredLatestAt("GET_NOTIFICATION", currentInfo))
                .subscribeOn(Schedulers.io())
                .subscribe(response -> onNotificationsResponse(currentInfo, realmTxnThread, response), throwable -> onNotificationApiError(currentInfo, realmTxnThread, throwable));
        return 1;
    }

    private void onNotificationApiError(Info currentInfo, UpdateTransactionThread realmTxnThread, Throwable error) {
        Log.e("DataApi", "Cannot trigger notification API");
        error.printStackTrace();
        failUpdate(currentInfo, realmTxnThread);
    }

    private void onNotificationsResponse(Info currentInfo, UpdateTransactionThread realmTxnThread, ResponseBody notifications) {
        parseNotifications(notifications, currentInfo, realmTxnThread);
    }

    // Same structure as parseSections: reads the data array into Notification objects, with title
    // and content as Translatable, anchor as one pair and coordinates flattened into alternating
    // values, and stops after latest_at.
    private void parseNotifications(ResponseBody notificationBody, Info currentInfo, UpdateTransactionThread realmTxnThread) {
        long latestAt = -1;
        JsonReader reader = new JsonReader(new InputStreamReader(notificationBody.byteStream()));
        List<Notification> notificationList = new LinkedList<>();
        Exception e = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "latest_at": {
                        latestAt = reader.nextLong();
                        break;
                    }
                    case "data": {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            Notification notification = new Notification();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                switch (reader.nextName()) {
                                    // level is read as an integer, unlike the level codes used
                                    // elsewhere.
                                    case "level": {
                                        notification.setLevel(reader.nextInt());
                                        break;
                                    }
                                    case "anchor": {
                                        RealmList<Double> anchor = new RealmList<>();
                                        reader.beginArray();
                                        anchor.add(reader.nextDouble());
                                        anchor.add(reader.nextDouble());
                                        reader.endArray();
                                        notification.setAnchor(anchor);
                                        break;
                                    }
                                    case "related_occupant": {
                                        notification.setRelatedOccupant(reader.nextString());
                                        break;
                                    }
                                    case "title": {
                                        notification.setTitle(parseTranslatable(reader));
                                        break;
                                    }
                                    case "content": {
                                        notification.setMessage(parseTranslatable(reader));
                                        break;
                                    }
                                    case "eventType": {
                                        notification.setEventType(reader.nextString());
                                        break;
                                    }
                                    case "crontab_time": {
                                        notification.setShowNotificationTime(reader.nextString());
                                        break;
                                    }
                                    case "coordinates": {
                                        RealmList<Double> coordinates = new RealmList<>();
                                        reader.beginArray();
                                        while (reader.hasNext()) {
                                            reader.beginArray();
                                            coordinates.add(reader.nextDouble());
                                            coordinates.add(reader.nextDouble());
                                            reader.endArray();
                                        }
                                        reader.endArray();
                                        notification.setCoordinates(coordinates);
                                        break;
                                    }
                                    default: {
                                        reader.skipValue();
                                    }
                                }
                            }
                            reader.endObject();
                            notificationList.add(notification);
                        }
                        reader.endArray();
                        break;
                    }
                    default: {
                        reader.skipValue();
                    }
                }
                if (latestAt != -1) {
                    break;
                }
            }
        }
        catch (Exception ex) {
            e = ex;
        }
        try {
            reader.close();
        }
        catch (Exception ec) {}
        if (e != null) {
            Log.e("DataApi", "Error processing notification data");
            e.printStackTrace();
            failUpdate(currentInfo, realmTxnThread);
        }
        else {
            if (latestAt != -1) {
                Log.i("DataApi", "Old notification data is still valid");
            }
            long finalLatestAt = latestAt;
            realmTxnThread.post(realm -> saveNotifications(finalLatestAt, notificationList, realmTxnThread, realm));
        }
    }

    // The tracker is recorded first; the table is replaced only when latestAt is -1.
    private void saveNotifications(long latestAt, List<Notification> notificationList, UpdateTransactionThread realmTxnThread, Realm realm) {
        synchronized (dataLock) {
            recordUpdateTracker("GET_NOTIFICATION", latestAt, realm);
            if (latestAt == -1) { // Old data has expired, or not using incremental update
                realm.delete(Notification.class);
                realm.insertOrUpdate(notificationList);
            }
            else {
                // Old notification data is still valid. No update needed
            }
            onUpdateStepFinished("GET_NOTIFICATION", realm, realmTxnThread);
        }
    }

    // The dataset from the new Info is passed, as for POIs.
    private int triggerPathApi(UpdateTransactionThread realmTxnThread, Info currentInfo, String dataset) {
        Log.i("DataApi", "Trigger Path API");
        venueApi.getVenuePaths(venueCode, "all", getStoredLatestAt("GET_PATH_DATA", currentInfo), dataset)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> onPathDataResponse(currentInfo, realmTxnThread, response),
                        throwable -> onPathApiError(currentInfo, realmTxnThread, throwable));
        return 1;
    }

    private void onPathApiError(Info currentInfo, UpdateTransactionThread realmTxnThread, Throwable throwable) {
        Log.e("DataApi", "Cannot trigger Path API");
        throwable.printStackTrace();
        failUpdate(currentInfo, realmTxnThread);
    }

    private void onPathDataResponse(Info currentInfo, UpdateTransactionThread realmTxnThread, ResponseBody pathData) {
        parsePathData(pathData, currentInfo, realmTxnThread);
    }

    // Parses the route, node and convey objects as they stream in; each parser posts its own save
    // tasks, and finishPathData is posted after them, so the handler's first-in first-out order
    // ends the step only after all those saves ran.
    private void parsePathData(ResponseBody pathBody, Info currentInfo, UpdateTransactionThread realmTxnThread) {
        long latestAt = -1;
        JsonReader reader = new JsonReader(new InputStreamReader(pathBody.byteStream()));
        Exception e = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "latest_at": {
                        latestAt = reader.nextLong();
                        break;
                    }
                    case "data": {
                        // data holds node-to-node routes, nodeGrid the nodes, nodeConveys the
                        // convey entries.
                        parseNodeToNodeRoutes(reader, realmTxnThread);
                        break;
                    }
                    case "nodeGrid": {
                        parseNodeInPaths(reader, realmTxnThread);
                        break;
                    }
                    case "nodeConveys": {
                        parseNodeConveys(reader, realmTxnThread);
                        break;
                    }
                    default: {
                        reader.skipValue();
                    }
                }
                if (latestAt != -1) {
                    break;
                }
            }
        }
        catch (Exception ex) {
            e = ex;
        }
        try {
            reader.close();
        }
        catch (Exception ec) {}
        if (e != null) {
            Log.e("DataApi", "Error processing path data");
            e.printStackTrace();
            failUpdate(currentInfo, realmTxnThread);
        }
        else {
            if (latestAt != -1) {
                Log.i("DataApi", "Old path data is still valid");
            }
            long finalLatestAt = latestAt;
            // finishPathData only records the tracker; the tables were already replaced by
            // whichever of the three parts the reply contained.
            realmTxnThread.post(realm -> finishPathData(finalLatestAt, realmTxnThread, realm));
        }
    }

    private void finishPathData(long latestAt, UpdateTransactionThread realmTxnThread, Realm realm) {
        synchronized (dataLock) {
            recordUpdateTracker("GET_PATH_DATA", latestAt, realm);
            onUpdateStepFinished("GET_PATH_DATA", realm, realmTxnThread);
        }
    }

    // Reads nodeConveys as node id, then section part, then an object with in_node and out_node.
    // Example: {"n1":{"A|1":{"in_node":"n1","out_node":"n2"}}} gives node n1, sectionPart A|1, in
    // n1, out n2.
    private void parseNodeConveys(JsonReader reader, UpdateTransactionThread realmTxnThread) throws IOException {
        reader.beginObject();
        List<NodeConvey> conveyList = new LinkedList<>();
        while (reader.hasNext()) {
            String nodeId = reader.nextName();
            reader.beginObject();
            while (reader.hasNext()) {
                NodeConvey convey = new NodeConvey();
                convey.realmSet$node(nodeId);
                convey.realmSet$sectionPart(reader.nextName());
                reader.beginObject();
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "in_node": {
                            convey.realmSet$inNode(reader.nextString());
                            break;
                        }
                        case "out_node": {
                            convey.realmSet$outNode(reader.nextString());
                            break;
                        }
                        default: {
                            reader.skipValue();
                        }
                    }
                }
                conveyList.add(convey);
                reader.endObject();
            }
            reader.endObject();
        }
        reader.endObject();
        // The save replaces all stored conveys.
        realmTxnThread.post(realm -> saveNodeConveys(conveyList, realm));
    }

    // This save, saveNodeInPaths, clearRoutes and the two route savers skip their work once the
    // update is no longer UPDATING.
    private void saveNodeConveys(List<NodeConvey> conveyList, Realm realm) {
        synchronized (dataLock) {
            if (loadState != LoadState.UPDATING) {
                return;
            }
            realm.delete(NodeConvey.class);
            realm.insertOrUpdate(conveyList);
        }
    }

    // Each key of nodeGrid is a node id; anchor is read latitude first, then longitude.
    private void parseNodeInPaths(JsonReader reader, UpdateTransactionThread realmTxnThread) throws IOException {
        reader.beginObject();
        List<NodeInPath> nodeInPathList = new LinkedList<>();
        while (reader.hasNext()) {
            NodeInPath nodeInPath = new NodeInPath();
            nodeInPath.realmSet$id(reader.nextName());
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "section_id": {
                        nodeInPath.realmSet$section(reader.nextString());
                        break;
                    }
                    case "part": {
                        nodeInPath.realmSet$part(reader.nextInt());
                        break;
                    }
                    case "anchor": {
                        reader.beginArray();
                        nodeInPath.realmSet$latitude(reader.nextDouble());
                        nodeInPath.realmSet$longitude(reader.nextDouble());
                        reader.endArray();
                        break;
                    }
                    default: {
                        reader.skipValue();
                    }
                }
            }
            reader.endObject();
            nodeInPathList.add(nodeInPath);
        }
        reader.endObject();
        realmTxnThread.post(realm -> saveNodeInPaths(nodeInPathList, realm));
    }

    // Clearing is posted first, so every batch lands after the old routes are deleted. Routes are
    // handed over in lists of at most 1000 while parsing continues; example: 2500 routes give two
    // batches of 1000 from the loop and a final 500.
    private void parseNodeToNodeRoutes(JsonReader reader, UpdateTransactionThread realmTxnThread) throws IOException {
        realmTxnThread.post(this::clearRoutes);
        reader.beginObject();
        final int MAX_BATCH_SIZE = 1000;
        List<NodeToNodeRoute> routeList = new LinkedList<>();
        while (reader.hasNext()) {
            NodeToNodeRoute route = new NodeToNodeRoute();
            // The key is the node pair string, in the form findRoute later queries as prev|node.
            route.realmSet$nodeToNode(reader.nextName());
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("routes")) {
                    route.realmSet$lnglats(new RealmList<>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginArray();
                        route.realmGet$lnglats().add(reader.nextDouble());
                        route.realmGet$lnglats().add(reader.nextDouble());
                        reader.endArray();
                    }
                    reader.endArray();
                }
                else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            routeList.add(route);
            if (routeList.size() == MAX_BATCH_SIZE) {
                // The full list goes to the task and a new list is started, so later adds do not
                // touch the posted batch.
                List<NodeToNodeRoute> batch = routeList;
                realmTxnThread.post(realm -> saveRouteBatch(batch, realm));
                routeList = new LinkedList<>();
            }
        }
        reader.endObject();
        if (routeList.size() != 0) {
            List<NodeToNodeRoute> batch = routeList;
            realmTxnThread.post(realm -> saveRoutes(batch, realm));
        }
    }

    private void clearRoutes(Realm realm) {
        synchronized (dataLock) {
            if (loadState != LoadState.UPDATING) {
                return;
            }
            realm.delete(NodeToNodeRoute.class);
        }
    }

    private void saveRouteBatch(List<NodeToNodeRoute> batch, Realm realm) {
        synchronized (dataLock) {
            if (loadState != LoadState.UPDATING) {
                return;
            }
            realm.insertOrUpdate(batch);
        }
    }

    // Writes the final partial batch, as saveRouteBatch does for full ones.
    private void saveRoutes(List<NodeToNodeRoute> batch, Realm realm) {
        synchronized (dataLock) {
            if (loadState != LoadState.UPDATING) {
                return;
            }
            realm.insertOrUpdate(batch);
        }
    }

    private void saveNodeInPaths(List<NodeInPath> nodeInPathList, Realm realm) {
        synchronized (dataLock) {
            if (loadState != LoadState.UPDATING) {
                return;
            }
            realm.delete(NodeInPath.class);
            realm.insertOrUpdate(nodeInPathList);
        }
    }

    // Reads en, zh_tw and zh_cn and skips any other language key.
    private Translatable parseTranslatable(JsonReader reader) throws IOException {
        Translatable translatable = new Translatable();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "en": {
                    translatable.setEn(reader.nextString());
                    break;
                }
                case "zh_tw": {
                    translatable.setZhTw(reader.nextString());
                    break;
                }
                case "zh_cn": {
                    translatable.setZhCn(reader.nextString());
                    break;
                }
                default: {
                    reader.skipValue();
                }
            }
        }
        reader.endObject();
        return translatable;
    }

    // A value of -1 means the data was fully replaced, and the current wall-clock time in
    // milliseconds is stored. Any other value is the server's latest_at, stored unchanged, and is
    // sent back by getStoredLatestAt on the next update.
    private void recordUpdateTracker(String apiCallDescription, long latestAt, Realm realm) {
        UpdateTracker updateTracker = new UpdateTracker();
        updateTracker.setApiCallDescription(apiCallDescription);
        if (latestAt == -1) {
            updateTracker.setLatestAt(Calendar.getInstance().getTime().getTime());
        }
        else {
            updateTracker.setLatestAt(latestAt);
        }
        // The version field is always stored empty.
        updateTracker.setVersion("");
        realm.insertOrUpdate(updateTracker);
    }

    // success is not used: every reported icon counts. incrementAndGet lets exactly one report
    // make the count equal categoryIconCount, and only that one posts the step.
    private void onCategoryIconDone(boolean success, UpdateTransactionThread realmTxnThread) {
        if (categoryIconsDone.incrementAndGet() == categoryIconCount) {
            realmTxnThread.post(realm -> finishCategoryIcons(realmTxnThread, realm));
        }
    }

    private void finishCategoryIcons(UpdateTransactionThread realmTxnThread, Realm realm) {
        synchronized (dataLock) {
            onUpdateStepFinished("GET_CATEGORY_ICONS", realm, realmTxnThread);
        }
    }

    // Same counting as onCategoryIconDone for POI icons.
    private void onPoiIconDone(boolean success, UpdateTransactionThread realmTxnThread) {
        if (poiIconsDone.incrementAndGet() == poiIconCount) {
            realmTxnThread.post(realm -> finishPoiIcons(realmTxnThread, realm));
        }
    }

    private void finishPoiIcons(UpdateTransactionThread realmTxnThread, Realm realm) {
        synchronized (dataLock) {
            onUpdateStepFinished("GET_POI_ICONS", realm, realmTxnThread);
        }
    }

    // Runs on the transaction thread, and every caller holds dataLock. On the last step it commits
    // the update transaction, closes the thread's Realm, stops the thread, marks READY_UPDATED,
    // deletes superseded files, forces an upload and reports onFinished; otherwise it reports
    // progress. Example: the 5th of 8 steps reports (int)62.5 = 62.
    private void onUpdateStepFinished(String description, Realm realm, UpdateTransactionThread realmTxnThread) {
        completedSteps += 1;
        Log.i("DataApi", String.format("Finish %s %d/%d", description, completedSteps, totalSteps));
        if (completedSteps == totalSteps) {
            Log.i("DataApi", "Update success");
            realm.commitTransaction();
            realm.close();
            // quitSafely sets the quit flag, so any task still queued for this update is skipped.
            realmTxnThread.quitSafely();
            loadState = LoadState.READY_UPDATED;
            // Deletion follows the commit, so the stored trackers already name the new files.
            if (geoJsonFileToDelete != null) {
                deleteFiles(new File(dataDir, geoJsonFileToDelete));
            }
            if (oldCategoryIconsDir != null) {
                deleteFiles(new File(dataDir, oldCategoryIconsDir));
            }
            if (oldPoiIconsDir != null) {
                deleteFiles(new File(dataDir, oldPoiIconsDir));
            }
            // force sends pending tracking items even below the threshold.
            scheduleUpload(true);
            synchronized (callbacks) {
                for (DataUpdateCallback cb : callbackSnapshot) {
                    cb.onFinished();
                }
            }
        }
        else {
            int percent = (int)((double) completedSteps / totalSteps * 100);
            synchronized (callbacks) {
                for (DataUpdateCallback cb : callbackSnapshot) {
                    cb.onProgress(percent);
                }
            }
        }
    }

    // Cancellation is moved onto the transaction thread, where its Realm transaction can be rolled
    // back; without a thread there is no transaction to roll back.
    private void failUpdate(Info currentInfo, UpdateTransactionThread realmTxnThread) {
        if (realmTxnThread != null) {
            realmTxnThread.post(realm -> closeUpdate(currentInfo, realmTxnThread, realm));
        }
        else {
            cancelUpdate(currentInfo, null);
        }
    }

    // Stopping the thread after cancelUpdate drops the remaining queued tasks, so later replies or
    // failures for this update do nothing.
    private void closeUpdate(Info currentInfo, UpdateTransactionThread realmTxnThread, Realm realm) {
        cancelUpdate(currentInfo, realm);
        realmTxnThread.quitSafely();
    }

    // A call while already FAILED returns at once. With old Info the state becomes
    // READY_NOTUPDATED and callbacks get onFinished, since the rollback keeps the previous data;
    // without it, or when the rollback itself fails, the state becomes FAILED and callbacks get
    // onFailed.
    private void cancelUpdate(Info currentInfo, Realm realm) {
        synchronized (dataLock) {
            if (loadState == LoadState.FAILED) {
                return;
            }
            Log.e("DataApi", "Total download failed");
            if (currentInfo != null) {
                loadState = LoadState.READY_NOTUPDATED;
            }
            else {
                loadState = LoadState.FAILED;
            }
            if (realm != null) {
                try {
                    // Rolls back every write of this update, including the deletes in saveInfo.
                    realm.cancelTransaction();
                }
                catch (Exception e) {
                    loadState = LoadState.FAILED;
                    Log.e("DataApi", "Update failed, unable to cancel Realm transaction");
                    e.printStackTrace();
                }
                finally {
                    realm.close();
                }
            }
        }
        // Files and directories created by this update are removed; after the rollback the
        // trackers still name the old ones.
        if (newGeoJsonFileName != null) {
            deleteFiles(new File(dataDir, newGeoJsonFileName));
        }
        if (newCategoryIconsDir != null) {
            deleteFiles(new File(dataDir, newCategoryIconsDir));
        }
        if (newPoiIconsDir != null) {
            deleteFiles(new File(dataDir, newPoiIconsDir));
        }
        synchronized (callbacks) {
            if (loadState == LoadState.READY_NOTUPDATED) {
                for (DataUpdateCallback cb : callbackSnapshot) {
                    cb.onFinished();
                }
            }
            else {
                for (DataUpdateCallback cb : callbackSnapshot) {
                    cb.onFailed();
                }
            }
        }
    }

    // Reads the whole current GeoJSON file named by the GET_GEO_JSON tracker into a string; any
    // failure, including no tracker yet, gives an empty string.
    String readGeoJsonText() {
        try (Realm realm = openRealm()) {
            KeyValueTracker geoJsonTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_GEO_JSON").findFirst();
            String geoJsonFileName = geoJsonTracker.getValue();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (FileInputStream fis = new FileInputStream(new File(dataDir, geoJsonFileName))) {
                byte[] buf = new byte[1024];
                int lenRead;
                while ((lenRead = fis.read(buf)) != -1) {
                    result.write(buf, 0, lenRead);
                }
            }
            return result.toString();
        }
        catch (Exception e) {
            return "";
        }
    }

    // The getters copy rows out of Realm so the results stay usable after the try block closes the
    // instance.
    public List<Category> getCategories() {
        try (Realm realm = openRealm()) {
            return realm.copyFromRealm(realm.where(Category.class).findAll());
        }
    }

    public List<Poi> getAmenities() {
        try (Realm realm = openRealm()) {
            return realm.copyFromRealm(realm.where(Poi.class).equalTo("type", "amenity").findAll());
        }
    }

    public List<Poi> getOccupants() {
        try (Realm realm = openRealm()) {
            return realm.copyFromRealm(realm.where(Poi.class).equalTo("type", "occupant").findAll());
        }
    }

    public List<Poi> getPois() {
        try (Realm realm = openRealm()) {
            return realm.copyFromRealm(realm.where(Poi.class).findAll());
        }
    }

    // Returns null when no POI has the code.
    public Poi getPoiByCode(String code) {
        try (Realm realm = openRealm()) {
            Poi realmObj = realm.where(Poi.class).equalTo("code", code).findFirst();
            return realmObj == null ? null : realm.copyFromRealm(realmObj);
        }
    }

    public List<Level> getLevels() {
        try (Realm realm = openRealm()) {
            return realm.copyFromRealm(realm.where(Level.class).findAll());
        }
    }

    // Matches both zone code and integer level; null when nothing matches.
    public Level getLevelByZoneAndIntLevel(String zone, int intLevel) {
        try (Realm realm = openRealm()) {
            Level realmObj = realm.where(Level.class).equalTo("zoneCode", zone).equalTo("level", intLevel).findFirst();
            return realmObj == null ? null : realm.copyFromRealm(realmObj);
        }
    }

    public List<Level> getLevelsByZone(String zone) {
        try (Realm realm = openRealm()) {
            return realm.copyFromRealm(realm.where(Level.class).equalTo("zoneCode", zone).findAll());
        }
    }

    public List<Section> getSections() {
        try (Realm realm = openRealm()) {
            return realm.copyFromRealm(realm.where(Section.class).findAll());
        }
    }

    // The argument is matched against zoneCode; the first section with that zone code is returned,
    // or null.
    public Section getSectionByCode(String code) {
        try (Realm realm = openRealm()) {
            Section realmObj = realm.where(Section.class).equalTo("zoneCode", code).findFirst();
            return realmObj == null ? null : realm.copyFromRealm(realmObj);
        }
    }

    public List<Notification> getNotifications() {
        try (Realm realm = openRealm()) {
            return realm.copyFromRealm(realm.where(Notification.class).findAll());
        }
    }

    // Builds one file path per category slug inside the current icon directory without checking
    // the files, so a category whose icon was never written maps to a file that does not exist.
    // Expects a GET_CATEGORY_ICONS tracker to be stored.
    public Map<String, File> getAllCategoryIconFile() {
        try (Realm realm = openRealm()) {
            KeyValueTracker catIconTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_CATEGORY_ICONS").findFirst();
            String catIconDirName = catIconTracker.getValue();
            File catIconDir = new File(dataDir, catIconDirName);
            Map<String, File> result = new HashMap<>();
            List<Category> categories = realm.where(Category.class).findAll();
            for (Category cat : categories) {
                String slug = cat.getSlug();
                File file = new File(catIconDir, slug);
                result.put(slug, file);
            }
            return result;
        }
    }

    // Like getAllCategoryIconFile for POIs, but only POIs with a map icon URL are included, keyed
    // by code.
    Map<String, File> getPoiIconFiles() {
        try (Realm realm = openRealm()) {
            KeyValueTracker poiIconTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_POI_ICONS").findFirst();
            String poiIconDirName = poiIconTracker.getValue();
            File poiIconDir = new File(dataDir, poiIconDirName);
            Map<String, File> result = new HashMap<>();
            List<Poi> pois = realm.where(Poi.class).findAll();
            for (Poi poi : pois) {
                String mapIconUrl = poi.getMapIconUrl();
                String code = poi.getCode();
                if (mapIconUrl != null) {
                    File file = new File(poiIconDir, code);
                    result.put(code, file);
                }
            }
            return result;
        }
    }

    // null until a fingerprint file has been saved.
    File getFingerprintDataFile() {
        try (Realm realm = openRealm()) {
            KeyValueTracker fingerprintDataTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_FINGERPRINT_DATA").findFirst();
            if (fingerprintDataTracker == null) {
                return null;
            }
            else {
                return new File(dataDir, fingerprintDataTracker.getValue());
            }
        }
    }

    List<LocationMapping> getLocationMappings() {
        try (Realm realm = openRealm()) {
            List<LocationMapping> mappings = realm.where(LocationMapping.class).findAll();
            if (mappings == null) {
                return null;
            }
            return realm.copyFromRealm(mappings);
        }
    }

    // null before the first update has stored an Info.
    Info getInfo() {
        try (Realm realm = openRealm()) {
            Info info = realm.where(Info.class).findFirst();
            if (info == null) {
                return null;
            }
            return realm.copyFromRealm(info);
        }
    }

    // Runs uploadTelemetry on a new thread; its result is ignored.
    void scheduleUpload(boolean force) {
        Completable.fromCallable(() -> uploadTelemetry(force))
                .subscribeOn(Schedulers.newThread())
                .subscribe();
    }
    // Sends nothing when no items are pending, or when fewer than the threshold are pending and
    // force is false; otherwise sends the oldest items, at most pendingUploadThreshold. Example:
    // threshold 10 and 25 pending send the 10 oldest; with force and 3 pending, all 3 are sent.
    private Boolean uploadTelemetry(boolean force) {
        try (Realm realm = openRealm()) {
            long amountOfData = realm.where(TrackingItem.class).count();
            if (amountOfData == 0) {
                return true;
            }
            if (amountOfData >= pendingUploadThreshold || force) {
                amountOfData = amountOfData > pendingUploadThreshold ? pendingUploadThreshold : amountOfData;
                // Items are copied out of Realm so the list can be sent, and later used to delete
                // the sent rows, after this instance closes.
                List<TrackingItem> trackingItems = realm.copyFromRealm(realm.where(TrackingItem.class).sort("timestampMsec").limit(amountOfData).findAll());
                Analytics analytics = new Analytics();
                analytics.os = "android";
                analytics.model = Build.MODEL;
                analytics.manufacturer = Build.MANUFACTURER;
                analytics.build = Build.VERSION.RELEASE;
                // appId is the per-install random id from getUserId.
                analytics.appId = getUserId();
                analytics.version = getAppVersion();
                analytics.packageName = getPackageName();
                analytics.data = trackingItems;
                venueApi.syncApp(analytics)
                        .subscribeOn(Schedulers.newThread())
                        .subscribe(
                                response -> onTelemetrySynced(trackingItems, response),
                                DataApi::onTelemetrySyncError
                        );
            }
        }
        return true;
    }

    // Falls back to "00" when the package info cannot be found.
    private String getAppVersion() {
        String appVersion = "00";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    private String getPackageName() {
        return context.getPackageName();
    }

    // Rows are kept unless the result is exactly "success", so a later upload sends them again.
    private void onTelemetrySynced(List<TrackingItem> items, SyncResponse response) {
        if (!response.getResult().equals("success")) {
            Log.e("DataApi", "Error synchronizing telemetric data");
            return;
        }
        try (Realm realm = openRealm()) {
            realm.beginTransaction();
            // Deletion goes by the sent items' timestamp keys, so only the rows this upload sent
            // are removed, even when another upload of the same rows overlaps it.
            Long[] sentKeys = new Long[items.size()];
            for (int i = 0; i < sentKeys.length; i++) {
                sentKeys[i] = items.get(i).timestampMsec;
            }
            realm.where(TrackingItem.class).in("timestampMsec", sentKeys).findAll().deleteAllFromRealm();
            realm.commitTransaction();
        }
        catch (Exception e) {
            Log.e("DataApi", "Error cleaning up telemetric data");
            e.printStackTrace();
        }
    }

    private static void onTelemetrySyncError(Throwable throwable) {
        Log.e("DataApi", "Error synchronzing telemetric data");
        throwable.printStackTrace();
    }

    // The timestamp is taken at the call, before the write is scheduled on an io thread.
    public void reportSearchPoiEvent(String keyword) {
        long timestamp = Calendar.getInstance().getTimeInMillis();
        Completable.fromCallable(() -> saveSearchReport(timestamp, keyword))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    // Stores a search event with the keyword, then checks whether enough items are pending for an
    // upload.
    private Boolean saveSearchReport(long timestamp, String keyword) {
        try (Realm realm = openRealm()) {
            TrackingItem item = newTrackingItem("search", timestamp);
            item.content.add(TrackingContentKeyValue.create("text", keyword));
            realm.beginTransaction();
            realm.insertOrUpdate(item);
            realm.commitTransaction();
        }
        scheduleUpload(false);
        return true;
    }

    void reportLocation(VenueLocation location) {
        long timestamp = Calendar.getInstance().getTimeInMillis();
        Completable.fromCallable(() -> saveLocationReport(location, timestamp))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    // A location whose zone and level match no stored Level is logged and not recorded. The
    // coordinates are stored as one string with eight decimals: latitude 22.3 and longitude 114.1
    // give "22.30000000|114.10000000".
    private Boolean saveLocationReport(VenueLocation location, long timestamp) {
        try (Realm realm = openRealm()) {
            Level level = realm
                    .where(Level.class)
                    .equalTo("zoneCode", location.zone)
                    .equalTo("level", location.level)
                    .findFirst();
            if (level == null) {
                Log.e("DataApi", String.format("Report: Unknown level %s|%d", location.zone, location.level));
                return true;
            }
            TrackingItem item = newTrackingItem("location", timestamp);
            item.content.add(TrackingContentKeyValue.create("latlng", String.format("%.8f|%.8f", location.latitude, location.longitude)));
            item.content.add(TrackingContentKeyValue.create("level_code", level.getCode()));
            realm.beginTransaction();
            realm.insertOrUpdate(item);
            realm.commitTransaction();
        }
        scheduleUpload(false);
        return true;
    }

    void reportPoiView(Poi poi) {
        long timestamp = Calendar.getInstance().getTimeInMillis();
        Completable.fromCallable(() -> savePoiView(timestamp, poi))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    // Stores the viewed POI's code as a view event.
    private Boolean savePoiView(long timestamp, Poi poi) {
        try (Realm realm = openRealm()) {
            TrackingItem item = newTrackingItem("view", timestamp);
            item.content.add(TrackingContentKeyValue.create("poi_code", poi.getCode()));
            realm.beginTransaction();
            realm.insertOrUpdate(item);
            realm.commitTransaction();
        }
        scheduleUpload(false);
        return true;
    }

    void reportPathing(Poi origin, Poi destination) {
        long timestamp = Calendar.getInstance().getTimeInMillis();
        Completable.fromCallable(() -> savePathingReport(timestamp, origin, destination))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    // A null origin is recorded as "current-location"; destination must not be null.
    private Boolean savePathingReport(long timestamp, Poi origin, Poi destination) {
        try (Realm realm = openRealm()) {
            TrackingItem item = newTrackingItem("pathing", timestamp);
            item.content.add(TrackingContentKeyValue.create("org", origin == null ? "current-location" : origin.getCode()));
            item.content.add(TrackingContentKeyValue.create("dest", destination.getCode()));
            realm.beginTransaction();
            realm.insertOrUpdate(item);
            realm.commitTransaction();
        }
        scheduleUpload(false);
        return true;
    }

    // Resolves both POIs to their path nodes and walks the graph; a null or unknown POI throws
    // from findPoiNode, while a POI whose node is not stored leads to null.
    List<NavigationPath> findPaths(Poi origin, Poi destination, boolean overlap) {
        try (Realm realm = openRealm()) {
            NodeInPath startNode = findPoiNode(origin, realm, "origin");
            NodeInPath endNode = findPoiNode(destination, realm, "destination");
            return findRoute(startNode, endNode, realm, overlap);
        }
    }

    // The start is the nearest node on the location's zone and level within maxDistance metres; if
    // none qualifies the result is null.
    List<NavigationPath> findPathsFromLocation(VenueLocation location, Poi destination, double maxDistance, boolean overlap) {
        try (Realm realm = openRealm()) {
            NodeInPath startNode = findNearestNode(location, maxDistance, realm);
            NodeInPath endNode = findPoiNode(destination, realm, "destination");
            return findRoute(startNode, endNode, realm, overlap);
        }
    }

    // With overlap false, a route from a POI to itself gives a new empty list.
    public List<NavigationPath> getPoiToPoiPath(Poi origin, Poi destination) {
        return findPaths(origin, destination, false);
    }

    public List<NavigationPath> getLocationToPoiPath(VenueLocation origin, Poi destination, double maxDistance) {
        return findPathsFromLocation(origin, destination, maxDistance, false);
    }

    // Returns a Realm instance for the calling thread, which the caller must close.
    private Realm openRealm() {
        return Realm.getInstance(realmConfig);
    }

    // Returns a random id created on first use and kept in shared preferences; commit writes it
    // before returning.
    private String getUserId()
    {
        SharedPreferences prefs = context.getSharedPreferences("com.galvetro.sdk.prefs", Context.MODE_PRIVATE);
        String userId = prefs.getString("com.galvetro.sdk.userId", null);
        if (userId == null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            userId = UUID.randomUUID().toString();
            editor.putString("com.galvetro.sdk.userId", userId);
            editor.commit();
        }
        return userId;
    }

    // Follows convey entries node by node toward the destination's section, then checks for a
    // stored route to the destination. Returns null when either node is missing, no convey leads
    // on, no route reaches the destination, or more than 1000 nodes are visited; otherwise the
    // visited nodes become NavigationPath segments.
    private List<NavigationPath> findRoute(NodeInPath startNode, NodeInPath endNode, Realm realm, boolean overlap) {
        if (startNode == null || endNode == null) {
            return null;
        }
        if (startNode.realmGet$id().equals(endNode.realmGet$id())) {
            // Same node: overlap true returns the shared NO_PATHS list, false a new empty list.
            return overlap ? NO_PATHS : new ArrayList<>();
        }
        List<NodeInPath> routeNodes = new LinkedList<>();
        String endSectionPart = endNode.realmGet$section();
        int endPart = endNode.realmGet$part();
        NodeInPath curNode = startNode;
        int routeNodesCounter = 0;
        while (curNode != null) {
            routeNodesCounter += 1;
            routeNodes.add(curNode);
            if (curNode.realmGet$id().equals(endNode.realmGet$id())) { // Reached the destination
                break;
            }
            if (routeNodesCounter > 1000) { // ERROR: Probably loop in the graph
                curNode = null;
                break;
            }
            // Reaching the destination's section with the same part is the only way to finish: a
            // route stored in either direction between the two nodes lets the walk jump to the
            // destination.
            if (curNode.realmGet$section().equals(endSectionPart) && curNode.realmGet$part() == endPart) {
                // The current node is in the destination's section part
                long routeCnt = realm
                    .where(NodeToNodeRoute.class)
                    .in("nodeToNode", new String[] {
                        curNode.realmGet$id() + "|" + endNode.realmGet$id(),
                        endNode.realmGet$id() + "|" + curNode.realmGet$id()
                    })
                    .count();
                if (routeCnt != 0) { // Route between the last-point and destination exists
                    curNode = endNode; // Reach destination
                }
                else { // Route does not exist
                    curNode = null; // Error: No route is possible
                    break;
                }
            }
            else { // The current node is not destination, iterate
                // Otherwise the convey entry of this node that targets the destination's section
                // is followed to its other end, from the in node to the out node or from the out
                // node to the in node.
                NodeConvey conveyNode = realm
                        .where(NodeConvey.class)
                        .equalTo("node", curNode.realmGet$id())
                        .equalTo("sectionPart", endSectionPart)
                        .findFirst();
                if (conveyNode == null) { // Stop here. A possible route does not exist
                    curNode = null;
                    break;
                }
                String inNodeId = conveyNode.realmGet$inNode();
                String outNodeId = conveyNode.realmGet$outNode();
                if (inNodeId.equals(curNode.realmGet$id())) {
                    curNode = realm
                        .where(NodeInPath.class)
                        .equalTo("id", outNodeId)
                        .findFirst();
                }
                else {
                    curNode = realm
                        .where(NodeInPath.class)
                        .equalTo("id", inNodeId)
                        .findFirst();
                }
            }
        }
        if (curNode == null) {
            return null;
        }
        NodeInPath prevNode = null;
        List<NavigationPath> result = new ArrayList<>();
        boolean containedDrawableRoutes = false;
        // Second pass: for each consecutive pair, a route stored as prev|node is used as is, and
        // one stored as node|prev is marked reverse.
        for (NodeInPath node : routeNodes) {
            if (prevNode != null) {
                NavigationPath navPath;
                NodeToNodeRoute route = realm
                        .where(NodeToNodeRoute.class)
                        .equalTo("nodeToNode", prevNode.realmGet$id() + "|" + node.realmGet$id()).findFirst();
                boolean reverse = false;
                if (route == null) {
                    route = realm
                            .where(NodeToNodeRoute.class)
                            .equalTo("nodeToNode", node.realmGet$id() + "|" + prevNode.realmGet$id()).findFirst();
                    if (route != null) {
                        reverse = true;
                    }
                }
                if (route == null) { // Probably within-POI route. Should record the sectionPart
                    if (!containedDrawableRoutes) {
                        // Section strings have the form name|part: "A|2" gives section A and part
                        // 2. A point for prevNode is added only when the segment before it was not
                        // drawn, so no point follows a drawn route.
                        String[] sectionPart = prevNode.realmGet$section().split("\\|");
                        String section = sectionPart[0];
                        int part = Integer.parseInt(sectionPart[1]);
                        navPath = new NavigationPath(
                                section,
                                part,
                                Arrays.asList(prevNode.realmGet$longitude(), prevNode.realmGet$latitude()),
                                false);
                        result.add(navPath);
                    }
                    containedDrawableRoutes = false;
                }
                else { // Normal route
                    String[] sectionPart = node.realmGet$section().split("\\|");
                    String section = sectionPart[0];
                    int part = Integer.parseInt(sectionPart[1]);
                    navPath = new NavigationPath(
                            section,
                            part,
                            route.realmGet$lnglats(),
                            reverse);
                    result.add(navPath);
                    containedDrawableRoutes = true;
                }
            }
            prevNode = node;
        }
        // If the walk ended without a drawn segment, the last node is added as a point. Example: A
        // to B has a route, B to C has none: the A-B route is added, B gives no point because the
        // segment before was drawn, and C is added here.
        if (!containedDrawableRoutes) {
            String [] sectionPart = prevNode.realmGet$section().split("\\|");
            String section = sectionPart[0];
            int part = Integer.parseInt(sectionPart[1]);
            NavigationPath navPath = new NavigationPath(
                    section,
                    part,
                    Arrays.asList(prevNode.realmGet$longitude(), prevNode.realmGet$latitude()),
                    false);
            result.add(navPath);
        }
        return result;
    }

    // Looks up the stored POI by code and returns its path node, or null if that node is not
    // stored. A null POI, a null code or an unknown code throws, with poiRoleName naming the
    // argument in the message.
    private NodeInPath findPoiNode(Poi poi, Realm realm, String poiRoleName) {
        if (poi == null) {
            throw new NullPointerException(poiRoleName + " is null");
        }
        String code = poi.getCode();
        if (code == null) {
            throw new IllegalArgumentException(poiRoleName + ".getCode() returns null");
        }
        Poi poiData = realm.where(Poi.class).equalTo("code", code).findFirst();
        if (poiData == null) {
            throw new IllegalArgumentException(String.format("POI %s (code=%s) does not exist in database", poiRoleName, code));
        }
        String nodeId = poiData.getNode();
        return realm.where(NodeInPath.class).equalTo("id", nodeId).findFirst();
    }

    // Scans every stored node whose section string starts with zone|level, measures its distance
    // in metres to the location with Turf and keeps the closest one within maxDistance. Example:
    // zone Z and level 2 give the prefix "Z|2".
    private NodeInPath findNearestNode(VenueLocation gpsLocation, double maxDistance, Realm realm) {
        String currentSectionPart = gpsLocation.zone + "|" + gpsLocation.level;
        Point locationPt = gpsLocation.getTurfPoint();
        double minDistance = 1e9;
        NodeInPath closestNode = null;
        for (NodeInPath node : realm.where(NodeInPath.class).findAll()) {
            if (node.realmGet$section().startsWith(currentSectionPart)) {
                double distToPoint = TurfMeasurement.distance(
                        Point.fromLngLat(node.realmGet$longitude(), node.realmGet$latitude()),
                        locationPt,
                        "meters");
                if (distToPoint > maxDistance) {
                    continue;
                }
                // A node exactly maxDistance away is still accepted; on equal distances the node
                // found first is kept.
                if (closestNode == null || (closestNode != null && distToPoint < minDistance)) {
                    closestNode = node;
                    minDistance = distToPoint;
                }
            }
        }
        return closestNode;
    }

    // Single thread for one update: it owns the Realm instance holding the open transaction, and
    // every write of that update reaches it through post. After quitSafely, post ignores new tasks
    // and runOnRealm skips queued ones.
    private class UpdateTransactionThread extends HandlerThread {
        Handler handler;
        Realm realm;
        boolean quit = false;

        public UpdateTransactionThread() {
            super("DataUpdateTransaction");
        }

        /**
         * Tasks already queued when the thread quits are skipped here.
         */
        private void runOnRealm(RealmTask task) {
            if (quit) {
                return;
            }
            task.execute(realm);
        }

        public void post(RealmTask r) {
            if (quit) {
                return;
            }
            handler.post(() -> runOnRealm(r));
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // The Realm is opened on this thread before its looper processes any message, so every
            // posted task finds it open.
            realm = openRealm();
        }

        @Override
        public boolean quitSafely() {
            quit = true;
            return super.quitSafely();
        }

        @Override
        public void start() {
            super.start();
            // getLooper waits until the thread has created its looper, so the handler exists
            // before start returns and post can be called right after.
            handler = new Handler(getLooper());
        }
    }

    // A unit of work run on the update thread with that thread's Realm.
    private interface RealmTask {
        void execute(Realm realm);
    }

    // Returns the latest_at stored for one request name, or 0 when there is no old Info or the
    // tracker cannot be read, as when it does not exist. The read goes through a separate Realm
    // instance and sees committed data only.
    private long getStoredLatestAt(String tracker, Info currentInfo) {
        if (currentInfo == null) {
            return 0;
        }
        try (Realm realm = openRealm()) {
            UpdateTracker utracker = realm
                    .where(UpdateTracker.class)
                    .equalTo("apiCallDescription", tracker)
                    .findFirst();
            return utracker.getLatestAt();
        }
        catch (Exception e) {
            return 0;
        }
    }

    // Name-based UUID of "venueCode@hostUrl", so the same pair always yields the same directory
    // name.
    private String buildDataDirName(String hostUrl, String venueCode) {
        String prefix = String.format("%s@%s", venueCode, hostUrl);
        UUID uuid = UUID.nameUUIDFromBytes(prefix.getBytes());
        return uuid.toString();
    }

    // Rejects a name that resolves outside dir: with dir icons, "x" resolves to icons/x and
    // passes, while "../x" fails. Comparing against the path with a separator appended also
    // rejects a sibling such as icons2/x.
    private File resolveInDir(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String dirPath = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    // src is closed together with the output file, even when a read or write fails.
    private void copyStream(InputStream src, File dstFile) throws IOException {
        try (src; FileOutputStream dstFos = new FileOutputStream(dstFile)) {
            byte[] buf = new byte[1024];
            int lenRead;
            while ((lenRead = src.read(buf)) != -1) {
                dstFos.write(buf, 0, lenRead);
            }
        }
    }

    /**
     * Recursively delete the given files and directories. Used to delete old local data.
     * Errors are ignored.
     */
    private void deleteFiles(File... targetFiles) {
        // listFiles returns null for a plain file, which ends the recursion here.
        if (targetFiles == null) {
            return;
        }
        for (File targetFile : targetFiles) {
            try {
                if (targetFile.exists()) { // Delete contents first, then the file itself
                    deleteFiles(targetFile.listFiles());
                    targetFile.delete();
                }
            }
            catch (Exception e) {}
        }
    }

    // Example: 1234567 ms gives timestamp 1234 s; content starts empty and the caller fills it.
    private TrackingItem newTrackingItem(String event, long timestamp) {
        TrackingItem item = new TrackingItem();
        item.timestampMsec = timestamp;
        item.timestamp = timestamp / 1000;
        item.event = event;
        item.content = new RealmList<>();
        return item;
    }

    // Called on the registering thread for the initial state, and on worker threads for later
    // events.
    public interface DataUpdateCallback {
        /**
         * Called when initialization/update process finishes
         */
        void onFinished();

        /**
         * Called when initialization/update process fails
         */
        void onFailed();

        /**
         * Report initialization/update progress.
         */
        void onProgress(int percentComplete);
    }

    // Shared by the data update through loadState and the venue sync through syncState.
    private enum LoadState {
        FIRST_LOADED,
        UPDATING,
        READY_UPDATED,
        READY_NOTUPDATED,
        FAILED
    }

}
