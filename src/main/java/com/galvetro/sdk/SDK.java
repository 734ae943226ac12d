package com.galvetro.sdk;

import android.content.Context;

/**
 * Main SDK class.
 */
public class SDK {
    private static final Object lock = new Object();
    private static SDKConfig  config;

    //Api for the data server
    private DataApi dataApi;
    //Position engine
    private LocationEngine locationEngine;

    private static SDK instance;

    /**
     * Builds the data API before the location engine, because the engine is handed that data API.
     */
    private SDK(Context context, SDKConfig config) {
        dataApi = new DataApi(context, config.getVenueCode(), config.getBaseHostUrl(), config.getServerCredential());
        dataApi.initialize();
        locationEngine = new LocationEngine(context, dataApi, config.getMockLocationMode());
        locationEngine.initialize();
    }

    /**
     * Gets an instance of the SDK.
     * @return A SDK instance.
     */
    public static SDK getInstance() {
        synchronized(lock) {
            if (instance == null) {
                throw new ExceptionInInitializerError("SDK not initialized. Run SDK.initialize() before getting an SDK instance");
            }
            return instance;
        }
    }

    /**
     * Initializes the sdk singleton.
     * @param appContext The application context.
     * @param config An instance of the SDK config that contains access info required for the SDK.
     * @return A SDK instance, same can be retrieved by running getInstance()
     */
    public static SDK initialize(Context appContext, SDKConfig config) {
        synchronized(lock) {
            if (appContext == null) {
                throw new IllegalArgumentException("context must not be null");
            }
            if (config == null) {
                throw new IllegalArgumentException("config must not be null");
            }

            // A config equal to the stored one keeps the existing instance and only re-runs both
            // initialize calls. Any other config builds a new instance.
            if ((SDK.config == null) ||
                (SDK.config != null && ! SDK.config.equals(config))) {

                //Stop any previous location engine before potentially replacing the SDK
                if (instance != null) {
                    instance.locationEngine.stopImmediately();
                }

                // The config is stored only after construction succeeds, so a failing constructor
                // leaves the previous config and instance in place.
                instance = new SDK(appContext, config);
                SDK.config = config;
            } else {
                instance.dataApi.initialize();
                instance.locationEngine.initialize();
            }
            return instance;
        }
    }

    public DataApi getDataApi() {
        return this.dataApi;
    }

    public LocationEngine getLocationEngine() {
        return this.locationEngine;
    }
}
