package com.galvetro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.galvetro.sdk.data.db.realm.Bounding;
import com.galvetro.sdk.data.db.realm.Info;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.sdk.views.CustomSpinner;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A fragment that renders the venue data on a Mapbox map.
 */
public class CustomMapFragment extends Fragment {

    /**
     * Argument keys read in onCreateView, addMapLayers, initializeMap and onLocationUpdate. A
     * missing key falls back to the matching cpn_ resource. The camera and zoom values are checked
     * in initializeMap.
     */
    public static final String BUNDLE_KEY_REACH_DESTINATION_THRESHOLD_METER = "reachDestinationThresholdMeter";
    public static final String BUNDLE_KEY_NAVIGATION_LINE_BACKGROUND_COLOR = "navigationLineBackgroundColor";
    public static final String BUNDLE_KEY_NAVIGATION_LINE_FOREGROUND_COLOR = "navigationLineForegroundColor";
    public static final String BUNDLE_KEY_FOCUS_BLUEDOT_ATSTART = "focusOnBlueDotAtStart";
    public static final String BUNDLE_KEY_INITIAL_CAMERA_LATITUDE = "initialCameraLatitude";
    public static final String BUNDLE_KEY_INITIAL_CAMERA_LONGITUDE = "initialCameraLongitude";
    public static final String BUNDLE_KEY_INITIAL_CAMERA_BEARING = "initialCameraBearing";
    public static final String BUNDLE_KEY_INITIAL_CAMERA_TILT = "initialCameraTilt";
    public static final String BUNDLE_KEY_INITIAL_CAMERA_ZOOM = "initialCameraZoom";
    public static final String BUNDLE_KEY_CAMERA_MIN_ZOOM = "cameraMinZoom";
    public static final String BUNDLE_KEY_CAMERA_MAX_ZOOM = "cameraMaxZoom";
    public static final String BUNDLE_KEY_DEFAULT_VIEW_TEXT_COLOR = "defaultViewTextColor";
    public static final String BUNDLE_KEY_DEFAULT_VIEW_BACKGROUND_COLOR = "defaultViewBackgroundColor";

    /**
     * All possible navigation state that can apply to the map.
     */
    enum NavigationState {
        /**
         * Not in navigation mode.
         */
        NONE,

        /**
         * Actively navigating.
         */
        ONGOING,

        /**
         * Navigation ended successfully, arrived at the destination.
         */
        FINISHED,

        /**
         * Navigation manually ended while it's still on-going.
         */
        FINISHED_EARLY,

        /**
         * Navigation ended prematurely due to failure.
         */
        FAILED_END
    }

    /**
     * State of the map
     */
    private enum MapState {
        /**
         * Prior to loading assets/data used by the map.
         */
        NOT_STARTED,

        /**
         * Map and data are being loaded.
         */
        ONGOING,

        /**
         * Map is fully rendered and usable.
         */
        SUCCESS,

        /**
         * The map has failed to load critical assets/data.
         */
        FAILED
    }

    /**
     * Placeholder stored in {@link #clickedPoi} when no POI is selected.
     */
    private static final Poi NO_POI = new Poi();

    /**
     * An empty feature collection used to clear the GeoJSON sources.
     */
    private static final FeatureCollection EMPTY_FEATURES = FeatureCollection.fromFeatures(
            new Feature[] {Feature.fromGeometry(LineString.fromLngLats(new ArrayList<>()))});

    /**
     * A dash-line style for rendering navigation line.
     */
    private static final Float[] LINE_DASH_ARRAY = { 0.2f, 3.0f };

    /**
     * Interface to interact with Mapbox API
     */
    private com.mapbox.mapboxsdk.maps.MapView mapView;

    /**
     * Interface layout object for the level spinner
     */
    private CustomSpinner levelSpinner;

    /**
     * Interface layout object for the zone label
     */
    private TextView zoneLabel;

    /**
     * Interface layout object for the location button
     */
    private ImageButton locateButton;

    /**
     * Interface layout object holding the locate button and level spinner
     */
    private View locateAndLevelButtons;

    /**
     * Interface layout object for the navigation banner
     */
    ViewGroup navigationTopBand;

    /**
     * Interface layout object for the navigation banner
     */
    private ViewGroup navigationBottomBand;

    /**
     * Interface layout object for the origin label in navigation banner
     */
    private TextView navigationFromLabel;

    /**
     * Interface layout object for the origin name in navigation banner
     */
    private TextView navigationOriginName;

    /**
     * Interface layout object for the origin address in navigation banner
     */
    private TextView navigationOriginAddress;

    /**
     * Interface layout object for the destination label in navigation banner
     */
    private TextView navigationToLabel;

    /**
     * Interface layout object for the destination name in navigation banner
     */
    private TextView navigationDestinationName;

    /**
     * Interface layout object for the destination address in navigation banner
     */
    private TextView navigationDestinationAddress;

    /**
     * Interface layout object for the distance-to-destination in navigation banner
     */
    private TextView navigationDistanceLabel;

    /**
     * Interface layout object for the cancel navigation button in navigation banner
     */
    private Button endNavigationButton;

    /**
     * A controller that handles navigation banner and AR panel
     */
    private ArNavigationPanel overlayController;

    /**
     * Default view text color applicable to most view elements
     */
    private int defaultTextColor;

    /**
     * Default view background color applicable to most view elements
     */
    private int defaultBackgroundColor;

    /**
     * Scale of screen dpi. A scale of 1.0 is defined as 160dpi.
     */
    private float screenDensity;

    /**
     * Handles interaction with the SDK's internal database
     */
    private DataApi dataApi = SDK.getInstance().getDataApi();

    /**
     * Handles interaction with the SDK's location service
     */
    private LocationEngine locationEngine = SDK.getInstance().getLocationEngine();

    /**
     * An activated Mapbox object supplied by the {@link #mapView}.
     */
    private MapboxMap mapboxMap = null;

    /**
     * The style definition used by {@link #mapboxMap}.
     */
    private Style mapboxStyle = null;

    /**
     * Sections by their zone code
     */
    private Map<String, Section> sectionsByZone = null;

    /**
     * Pre-generated zone polygons by their zone code
     */
    private Map<String, Polygon> zonePolygons = null;

    /**
     * Pre-generated list of levels by their zone
     */
    private Map<String, List<Level>> levelsByZone = null;

    /**
     * Pre-generated map of levels by their zone and level number
     */
    Map<String, Map<Integer, Level>> levelsByZoneAndNumber = null;

    /**
     * A box containing this venue.
     */
    private LatLngBounds venueBounds = null;

    /**
     * Current state of the map rendering
     */
    private MapState mapState = MapState.NOT_STARTED;

    /**
     * A loading state counter used during the initial map loading
     */
    private int loadStepCount = 0;

    /**
     * The current level displayed in the map, based on the spinner level selection.
     */
    private com.jakewharton.rxrelay2.BehaviorRelay<Integer> levelInView = null;

    /**
     * The current section displayed in the map. A section is synonym with a zone ({@link Section#getZoneCode()}.
     */
    private com.jakewharton.rxrelay2.BehaviorRelay<Section> sectionInView = null;

    /**
     * Manages whether the blue location dot is automatically centered
     */
    private com.jakewharton.rxrelay2.BehaviorRelay<Boolean> autoFollow = null;

    /**
     * Internal variable used to control the amount of times the autoFollow change event is fired
     */
    private Boolean lastAutoFollow = null;

    /**
     * Current navigation state governed by {@link NavigationState}
     */
    private com.jakewharton.rxrelay2.BehaviorRelay<NavigationState> navigationState = null;

    /**
     * POI that has last been clicked by the user
     */
    private com.jakewharton.rxrelay2.BehaviorRelay<Poi> clickedPoi = null;

    /**
     * Internal subscriptions to the {@link #levelInView}, {@link #sectionInView}, {@link #autoFollow},
     * {@link #navigationState} and {@link #clickedPoi} events.
     */
    private List<io.reactivex.disposables.Disposable> subscriptions = new LinkedList<>();

    /**
     * For tracking the component responsible for displaying user location.
     */
    private com.mapbox.mapboxsdk.location.LocationComponent locationComponent;

    /**
     * Stores the latest user location received from the {@link LocationEngine}.
     */
    private AtomicReference<VenueLocation> latestUserLocation = new AtomicReference<>();

    /**
     * Optional location that, if non-null, decides which level the spinner selects when the
     * {@link #sectionInView} changes.
     */
    private VenueLocation pendingLocation = null;

    /**
     * Listener after Mapbox map is initialized
     */
    private OnMapInitializationDoneListener mapInitListener = null;

    /**
     * Listener for when the user changes zone
     */
    private OnSectionInViewChangeListener sectionChangeListener = null;

    /**
     * Listener for when the user changes level
     */
    private OnLevelChangeListener levelChangeListener = null;

    /**
     * Listener for when user clicks POI marker
     */
    private OnPoiClickListener poiClickListener = null;

    /**
     * Listener for when user clicks anywhere on the map
     */
    private OnMapClickListener mapClickListener = null;

    /**
     * Listener for when the auto-follow status changes
     */
    private OnAutoFollowStateChangeListener autoFollowListener = null;

    /**
     * Configuration that governs if the map exposes a compass
     */
    private boolean compassEnabled = false;
    /**
     * Configuration that governs if the map is allowed to be tilted
     */
    private boolean tiltGestureEnabled = true;

    /**
     * Configuration that governs if the map can be rotated by map
     */
    private boolean rotateGestureEnabled = true;

    /**
     * Configuration that governs the location of the compass, if
     * {@link #compassEnabled} is {@code true}.
     */
    private int compassGravity = Gravity.BOTTOM | Gravity.START;

    /**
     * Configuration that governs if the zone label is visible.
     */
    private boolean zoneLabelEnabled = true;

    /**
     * Configuration that governs if the button group for toggling the auto-follow is visible.
     */
    private boolean toggleLocationButtonEnabled = true;

    /**
     * Configuration that governs if the level spinner is enabled.
     */
    private boolean floorSelectorEnabled = true;

    /**
     * Gravity applied to {@link #locateAndLevelButtons}.
     */
    private int locationButtonGravity = Gravity.TOP | Gravity.END;

    /**
     * Configuration that governs the location of the zone label
     */
    private int zoneLabelGravity = Gravity.TOP | Gravity.START;

    /**
     * Configuration that determines if the POI marker is persistently displayed when present.
     */
    private boolean persistPoiMarker = false;

    /**
     * Configuration that determines if the navigation starting and ending point should be displayed during
     * navigation
     */
    boolean navigationBannerEnabled = true;

    /**
     * Threshold distance (unit: meter) for reaching the destination, taken from the resources or the
     * bundle arguments.
     */
    double reachDestinationThreshold;

    /**
     * Enables dialog popup when navigation is done
     */
    private boolean arrivedDestinationEnabled = true;

    /**
     * Enables auto-following location during navigation
     */
    private boolean autoFollowDuringNavigation = true;

    /**
     * Enables auto-aligning map camera's heading according to user's magnetic normal-heading during navigation
     */
    private boolean alignUserHeading = false;

    /**
     * Enables standard behavior of a map click during navigation
     */
    private boolean allowMapClickDuringNavigation = false;

    /**
     * Internal navigation state variable for storing navigation origin
     */
    private Poi navigationOrigin = null;

    /**
     * Internal state variable for storing navigation destination
     */
    Poi navigationDestination = null;

    /**
     * The end point of the {@link #navigationPaths}
     */
    private VenueLocation lastNavigationLocation = null;

    /**
     * A lock object for the {@link #navigationQueue} variable
     */
    private final Object navigationLock = new Object();

    /**
     * All of the pending navigation requests
     */
    private final LinkedList<NavigationRequest> navigationQueue = new LinkedList<>();

    /**
     * Stores output to the last executed venue path finding function.
     */
    private AtomicReference<List<NavigationPath>> navigationPaths = null;

    /**
     * Estimated route distance in meters, computed when a path from the current location is received.
     */
    double navigationDistance = Double.NaN;

    /**
     * Geographical feature collections holding the navigation line and the level change instructions.
     * This object is assigned after a successful {@link #navigationPaths} is processed.
     */
    private AtomicReference<VenueFeatures> navigationGeoJson = null;


    /**
     * Internal state for the animation engine used to animate the navigation line on the level in view.
     */
    private AtomicReference<LinkedList<AnimatedLine>> animatedLines = null;

    /**
     * Subscription to the animation engine
     */
    private io.reactivex.disposables.Disposable animationSubscription = null;

    /**
     * The last navigation mode: {@code -1} means navigation is not yet initiated; {@code 1} means
     * navigation is in demonstration mode; {@code 2} means navigation from the current location.
     */
    private int navigationMode = -1;

    /**
     * The public interface for listening to demonstration navigation mode
     */
    private NavigationDemonstrationCallback demonstrationCallback = null;

    /**
     * The public interface for listening to real navigation mode
     */
    private NavigationCallback navigationCallback = null;

    /**
     * Reacts when {@link DataApi} is initialized or fails to initialize.
     */
    private final DataApi.DataUpdateCallback dataUpdateCallback = new DataApi.DataUpdateCallback() {

        /**
         * A handler after the API is initialized
         */
        @Override
        public void onFinished() {
            // The data counts as one of the two loading steps. It may arrive before or after the
            // style.
            mapView.post(this::initMap);
        }

        /**
         * A handler after the API fails to initialize
         */
        @Override
        public void onFailed() {
            // The failure only takes effect while the map is still loading.
            scheduleFailure();
        }

        /**
         * A handler for data downloading progress
         */
        @Override
        public void onProgress(int completed) {

        }

        /**
         * Counts the data as one of the loading steps of the map.
         */
        private void initMap() {
            scheduleMapInit();
        }
    };

    /**
     * Capture camera movements in order to update the current section that's in view. This listener
     * is not registered if the venue has only 1 section.
     */
    private final MapboxMap.OnCameraMoveListener cameraMoveListener = new MapboxMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {
            // Camera moves during setup (the initial position, the initial level) do not switch
            // sections. sectionInView is only trusted after onMapSuccess.
            if (mapState != MapState.SUCCESS) {
                return;
            }

            LatLng center = mapboxMap.getCameraPosition().target;
            Point p = Point.fromLngLat(center.getLongitude(), center.getLatitude());
            // Nothing is done while the target stays within the current section, so the loop over
            // all zones runs only near boundaries.
            if (com.mapbox.turf.TurfJoins.inside(p, zonePolygons.get(sectionInView.getValue().getZoneCode()))) {
                return;
            }

            Section next = null;
            // The first zone accepted by the test wins. HashMap order is unspecified, so with
            // overlapping zones which one wins is not fixed.
            for (Map.Entry<String, Polygon> entry : zonePolygons.entrySet()) {
                if (com.mapbox.turf.TurfJoins.inside(p, entry.getValue())) {
                    next = sectionsByZone.get(entry.getKey());
                    break;
                }
            }

            final Section currentSect = sectionInView.getValue();
            // Outside every zone the current section stays in view.
            if (next == null) {
                return;
            }

            // The section is published only when the zone code changes, because each publication
            // rebuilds the level spinner in onSectionChanged.
            if (currentSect == null ||
                    currentSect != null && !currentSect.getZoneCode().equals(next.getZoneCode())) {
                sectionInView.accept(next);
            }
        }
    };

    /**
     * Reacts to {@link LocationEngine} callbacks when the user location has been updated.
     */
    private final LocationEngine.EngineCallback locationEngineCallback = new LocationEngine.EngineCallback() {
        @Override
        public void onLocationUpdated(final VenueLocation locationUpdate) {
            // Posting to the map view runs onLocationUpdate on the UI thread, whatever thread
            // delivered the update.
            mapView.post(() -> dispatchLocation(locationUpdate));
        }

        @Override
        public void onResetWiFiNeeded() {
            Resources resources = LocaleHelper.getResources(getContext());
            Snackbar.make(mapView, resources.getString(R.string.cpn_reset_wifi), Snackbar.LENGTH_SHORT).show();
        }

        private void dispatchLocation(VenueLocation locationUpdate) {
            onLocationUpdate(locationUpdate);
        }

        @Override
        public void onInitializationDone(boolean requestingLocationUpdates) {
        }
    };

    /**
     * Reacts to the level spinner events
     */
    private final AdapterView.OnItemSelectedListener levelSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A selection equal to the level in view is not published again, so rebuilding the
            // adapter for a new section does not refilter.
            Level level = (Level)parent.getAdapter().getItem(position);
            if (level.getLevel() == levelInView.getValue()) {
                return;
            }
            levelInView.accept(level.getLevel());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Reacts to the spinner state
     */
    private final CustomSpinner.OnSpinnerEventsListener spinnerEventsListener = new CustomSpinner.OnSpinnerEventsListener() {
        @Override
        public void onSpinnerClosed() {
            // The spinner's selected state follows whether its dropdown is open.
            levelSpinner.setSelected(false);
        }

        @Override
        public void onSpinnerOpened() {
            levelSpinner.setSelected(true);
        }
    };

    /**
     * Reacts to user touches on the map
     */
    private final View.OnTouchListener mapTouchListener = new View.OnTouchListener() {
        // Any touch turns auto-follow off so that the next location update does not pull the
        // camera back while the user pans. Returning false leaves the gesture to the map.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // disable autofollow so that user can pan
            if (autoFollow.getValue()) {
                autoFollow.accept(false);
            }
            // Returning false leaves the gesture to the map.
            return false;
        }
    };

    /**
     * Reacts to user clicks on the map and searches the top-most Feature on the map for a POI
     * tag and focuses the camera to it.
     */
    private final MapboxMap.OnMapClickListener mapClickHandler = new MapboxMap.OnMapClickListener() {
        @Override
        public boolean onMapClick(@NonNull LatLng point) {
            // find the clicked POI
            NavigationState state = navigationState.getValue();
            // During navigation, clicks are ignored unless allowMapClickDuringNavigation is set.
            // The POI search is skipped as well.
            if (state == NavigationState.ONGOING && !allowMapClickDuringNavigation) {
                return false;
            }

            PointF pixel = mapboxMap.getProjection().toScreenLocation(point);
            // Only the two extrusion layers are searched; their features carry the "poi" property.
            List<Feature> features = mapboxMap.queryRenderedFeatures(pixel, "full-layer", "walkway-layer");
            // search from the last feature returned
            Collections.reverse(features);

            // NO_POI is a sentinel compared by identity, never by value.
            Poi poi = NO_POI;
            for (Feature f : features) {
                JsonElement poiElement = f.getProperty("poi");
                if (poiElement == null) {
                    continue;
                }

                // A feature whose code is unknown to the database is skipped, and the search goes
                // on to the next feature.
                String code = poiElement.getAsJsonObject().get("code").getAsString();
                Poi found = dataApi.getPoiByCode(code);
                if (found != null) {
                    poi = found;
                    break;
                }
            }

            boolean handled = false;
            if (mapClickListener != null) {
                VenueLocation vl = new VenueLocation(
                        point.getLatitude(),
                        point.getLongitude(),
                        levelInView.getValue(),
                        sectionInView.getValue().getZoneCode());
                // The reported level and zone are those in view, not those of the clicked feature.
                handled = mapClickListener.onMapClick(vl, poi == NO_POI ? null : poi);
            }
            // Precedence: during navigation only the listener acts. Next, a handled click stops.
            // Then, in persistent-marker mode, clicks never change the selection; only
            // addMarkerToPoi and removeCurrentPoiMarker do.
            if (state == NavigationState.ONGOING) {
                // during navigation only the listener sees the click
                return handled;
            }
            if (handled) {
                // the listener handled the click
                return handled;
            }
            if (persistPoiMarker) {
                return handled;
            }

            // Empty space clears the selection only when something is selected, so onPoiUnclick is
            // not fired repeatedly. Clicking the selected POI again publishes nothing.
            if (poi == NO_POI && clickedPoi.getValue() != NO_POI) {
                // user clicked nothing...
                clickedPoi.accept(NO_POI);
            } else if (poi != NO_POI) {
                // if user clicked different POI
                final Poi current = clickedPoi.getValue();
                if (current == NO_POI ||
                    current != NO_POI && !current.getCode().equals(poi.getCode())) {
                    clickedPoi.accept(poi);
                }
            }
            // A click that changed the selection still returns false.
            return false;
        }
    };

    /**
     * Reacts to events in locale change.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the displayed-language key triggers relabelling; all other keys are ignored.
            switch(key) {
                case "com.galvetro.sdk.displayedLanguage":
                    if (navigationState.getValue() == NavigationState.ONGOING) {
                        updateNavigationLabels();
                    }

                    Section section = sectionInView.getValue();
                    if (section != null) {
                        zoneLabel.setText(LocaleHelper.getName(getContext(), section.getName()));
                    }

                    // The adapter is not rebuilt, so the label of the selected item is rewritten
                    // directly.
                    int pos = levelSpinner.getSelectedItemPosition();
                    Level level = (Level)levelSpinner.getAdapter().getItem(pos);
                    TextView v = levelSpinner.getSelectedView().findViewById(android.R.id.text1);
                    v.setText(LocaleHelper.getName(getContext(), level.getShortName()));
                    if (navigationState.getValue() == NavigationState.ONGOING) {
                        // The instruction texts are localized in buildNavigationLayers, so the
                        // line is rebuilt and the animation restarted for the level in view.
                        updateNavigationLine();
                        updateNavigationLevel(levelInView.getValue());
                    }
                    // The POI labels pick their name by the language code, so the layer styles are
                    // reapplied.
                    applyLevelFilters(levelInView.getValue());
                    break;
            }
        }
    };

    /**
     * Find the default level number of any given zone/section.
     * @return the lowest non-negative level, or the highest negative level if the section has no
     * non-negative level.
     */
    private int findDefaultLevel(Section section) {
        // Levels in levelsByZone are sorted in decreasing order (see initializeMap), and the zone
        // must have at least one level. With [3, 2, 1, 0, -1, -2] the loop stops at -1 and returns
        // 0. With [-1, -2] it stops at once and returns -1. With [3, 2] it never breaks and
        // returns 2.
        Integer lastLevel = null;
        Integer prevLevel = null;
        List<Level> levels = levelsByZone.get(section.getZoneCode());
        for (Level level : levels) {
            // levels are sorted in decreasing order; stop at the first negative level
            prevLevel = lastLevel;
            lastLevel = level.getLevel();
            if (lastLevel < 0) {
                break;
            }
        }
        if (lastLevel >= 0) {
            return lastLevel;
        }
        return prevLevel != null ? prevLevel : lastLevel;
    }

    /**
     * Construct a simple fragment
     */
    public CustomMapFragment() {
    }

    @Override
    public void onStart() {
        Log.d("CustomMapFragment", "onStart");
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d("CustomMapFragment", "onDestroy");
        super.onDestroy();
    }

    /**
     * Location updates are added again 300 ms after the map resumes. Before the map reaches
     * SUCCESS, resumeLocationUpdates does nothing, and onMapSuccess adds the callback instead.
     */
    @Override
    public void onResume() {
        Log.d("CustomMapFragment", "onResume");
        super.onResume();
        mapView.onResume();

        // register for location updates after a short delay
        mapView.postDelayed(() -> resumeLocationUpdates(), 300);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        Log.d("CustomMapFragment", "onPause");
        super.onPause();
        mapView.onPause();

        // The location callback is added on resume and removed on pause, so no updates arrive
        // while paused.
        locationEngine.removeEngineStatusCallback(locationEngineCallback);
    }

    @Override
    public void onDestroyView() {
        Log.d("CustomMapFragment", "onDestroyView");
        super.onDestroyView();
        mapView.onDestroy();
        overlayController.setActive(false);

        dataApi.removeDataUpdateCallback(dataUpdateCallback);
        locationEngine.removeEngineStatusCallback(locationEngineCallback);

        // Host listeners are dropped so nothing calls into the host after the view is gone.
        // dataApi and locationEngine come from the SDK instance and outlive this view, so their
        // callbacks are removed above.
        poiClickListener = null;
        mapClickListener = null;
        demonstrationCallback = null;
        navigationCallback = null;
        mapInitListener = null;
        sectionChangeListener = null;
        levelChangeListener = null;
        autoFollowListener = null;

        for (io.reactivex.disposables.Disposable subscription : subscriptions) {
            subscription.dispose();
        }

        // Requests still in flight are marked cancelled, so their results are dropped when they
        // complete.
        synchronized (navigationLock) {
            while (navigationQueue.size() != 0) {
                NavigationRequest req = navigationQueue.pollLast();
                req.status = NavigationRequest.STATUS_CANCELLED;
            }
        }

        // Resetting the state makes every delayed step still queued return early: countLoadStep,
        // selectLevelInSpinner, onMapSuccess and resumeLocationUpdates.
        mapState = MapState.NOT_STARTED;

        if (animationSubscription != null) {
            animationSubscription.dispose();
        }
        if (autoFollowSubscription != null) {
            autoFollowSubscription.dispose();
        }

        LocaleHelper.unregisterPreferenceChangeListener(getContext(), preferenceChangeListener);
        dataApi.scheduleUpload(true);
    }

    /**
     * Called immediately after onCreateView() has returned, but before any saved state has been restored in to the view
     */
    @Override
    @SuppressLint("CheckResult")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d("CustomMapFragment", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        mapView.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("CustomMapFragment", "onCreateView");

        // reset states
        this.mapboxMap = null;
        // The fragment instance can outlive its view: onDestroyView followed by onCreateView.
        // Every per-view field is reset so that no path, line or location from the previous view
        // leaks into the new map.
        this.loadStepCount = 0;
        this.firstLocation = true;
        this.latestUserLocation = new AtomicReference<>();
        this.pendingLocation = null;
        this.navigationOrigin = null;
        this.navigationDestination = null;
        this.lastNavigationLocation = null;
        this.navigationPaths = new AtomicReference<>();
        this.navigationGeoJson = new AtomicReference<>();
        this.animatedLines = new AtomicReference<>();

        //-------------------------------------------
        View view = inflater.inflate(R.layout.mapfragment, container, false);

        overlayController = new ArNavigationPanel(this, view);

        locateButton = view.findViewById(R.id.btnToggleLocation);
        levelSpinner = view.findViewById(R.id.spinnerLevel);
        zoneLabel = view.findViewById(R.id.txtZone);
        mapView = view.findViewById(R.id.mapView);

        navigationBottomBand = view.findViewById(R.id.navigationFrameBottomBand);
        endNavigationButton = view.findViewById(R.id.btnEndNavigation);
        navigationTopBand = view.findViewById(R.id.navigationFrameTopBand);
        navigationFromLabel = view.findViewById(R.id.txtNavigationFrom);
        navigationOriginName = view.findViewById(R.id.txtNavigationOriginName);
        navigationOriginAddress = view.findViewById(R.id.txtNavigationOriginAddress);
        navigationToLabel = view.findViewById(R.id.txtNavigationTo);
        navigationDestinationName = view.findViewById(R.id.txtNavigationTxtDestinationName);
        navigationDestinationAddress = view.findViewById(R.id.txtNavigationDestinationAddress);
        navigationDistanceLabel = view.findViewById(R.id.txtNavDistanceToDestination);

        locateAndLevelButtons = view.findViewById(R.id.linlayoutLocateAndLevelButtons);

        Bundle extra = getArguments();
        Resources resources = getResources();

        // The threshold comes from an integer resource unless the bundle carries a double under
        // BUNDLE_KEY_REACH_DESTINATION_THRESHOLD_METER.
        reachDestinationThreshold = resources.getInteger(R.integer.cpn_reach_destination_threshold_meter);
        if (extra != null && extra.containsKey(BUNDLE_KEY_REACH_DESTINATION_THRESHOLD_METER)) {
            reachDestinationThreshold = extra.getDouble(BUNDLE_KEY_REACH_DESTINATION_THRESHOLD_METER);
        }

        alignUserHeading = resources.getBoolean(R.bool.cpn_enable_align_userheading_during_navigation);
        defaultTextColor = resources.getColor(R.color.cpn_default_view_text_color);
        defaultBackgroundColor = resources.getColor(R.color.cpn_default_view_background);
        if (extra != null ){
            if (extra.containsKey(BUNDLE_KEY_DEFAULT_VIEW_TEXT_COLOR)) {
                defaultTextColor = extra.getInt(BUNDLE_KEY_DEFAULT_VIEW_TEXT_COLOR);
            }
            if (extra.containsKey(BUNDLE_KEY_DEFAULT_VIEW_BACKGROUND_COLOR)) {
                defaultBackgroundColor = extra.getInt(BUNDLE_KEY_DEFAULT_VIEW_BACKGROUND_COLOR);
            }
        }
        overlayController.setColors(defaultTextColor, defaultBackgroundColor);
        zoneLabel.setTextColor(defaultTextColor);
        zoneLabel.setBackgroundColor(defaultBackgroundColor);
        locateButton.getDrawable().setTint(defaultTextColor);
        locateButton.getBackground().setTint(defaultBackgroundColor);
        levelSpinner.getBackground().setTint(defaultBackgroundColor);
        levelSpinner.getPopupBackground().setTint(defaultBackgroundColor);

        zoneLabel.setVisibility(View.GONE);
        locateAndLevelButtons.setVisibility(View.GONE);
        navigationTopBand.setVisibility(View.GONE);
        navigationBottomBand.setVisibility(View.GONE);
        //-------------------------------------------
        this.mapState = MapState.ONGOING;

        // mapState must already be ONGOING here. countLoadStep and markLoadFailed ignore every
        // event outside that state, so a callback arriving early would be lost.
        this.dataApi.initialize();
        this.dataApi.addDataUpdateCallback(this.dataUpdateCallback);

        this.locationEngine.initialize();
        if (!this.isLocationPermissionGranted()) {
            this.requestLocationPermission();
        }

        // open map
        mapView.getMapAsync(mapboxMap -> loadMapStyle(resources, mapboxMap));

        // retrieve the onscreen density ratio
        this.firstLocation = true;
        WindowManager windowManager = (WindowManager)getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        this.screenDensity = metrics.density;

        return view;
    }

    /**
     * Requests that the map centers toward a particular location.
     *
     * @param pendingLocation a location to be focused
     * @param zoomLevel zoom level, or a negative value to keep the current zoom.
     * @param durationMs animation duration in milliseconds; {@code 0} moves without animation,
     *                   a negative value uses the default animation.
     */
    public void goToPosition(VenueLocation pendingLocation, double zoomLevel, int durationMs) {
        // NaN rotation keeps the current bearing. The requested location also becomes
        // pendingLocation, which decides the level when the section changes.
        animateCamera(pendingLocation, zoomLevel, Float.NaN, durationMs);
    }

    /**
     * An overloaded version of {@link #goToPosition(VenueLocation, double, int)}
     * @param pendingLocation a location to be focused
     * @param zoomLevel zoom level, or a negative value to keep the current zoom.
     * @param durationMs animation duration in milliseconds
     */
    @Deprecated
    public void goToPosition(VenueLocation pendingLocation, int zoomLevel, int durationMs) {
        animateCamera(pendingLocation, zoomLevel, Float.NaN, durationMs);
    }

    /**
     * Constructs an object with certain bundle arguments.
     * @param bundle the initial configuration of the object
     */
    public CustomMapFragment(@Nullable Bundle bundle) {
        // With a null bundle no arguments are set, and every setting falls back to resources.
        if (bundle != null) {
            this.setArguments(bundle);
        }
    }

    /**
     * Returns the style used by the map.
     */
    Style getMapStyle() {
        return mapboxStyle;
    }

    /**
     * Indicates to all registered {@link OnSectionInViewChangeListener}s that {@link #sectionInView}
     * has changed.
     */
    private void onSectionChanged(Section section) {
        Context context = getContext();
        zoneLabel.setText(LocaleHelper.getName(context, section.getName()));
        updateLevelSpinner(section);

        if (sectionChangeListener != null) {
            sectionChangeListener.onSectionInViewChange(section);
        }
    }

    private boolean firstLocation = true;

    /**
     * Toggles auto-follow every time the user clicks on the button.
     */
    private void toggleAutoFollow(View view) {
        autoFollow.accept(!autoFollow.getValue());
    }

    /**
     * Sets the current rendered level to an existing level in the section. If it does not exist,
     * the current level is added to the spinner.
     */
    private void updateLevelSpinner(Section section) {
        // re-create a spinner and choose the first item
        List<Level> levels = new ArrayList<>(levelsByZone.get(section.getZoneCode()));
        // The list is a copy, so inserting the current level below does not change levelsByZone.
        // Index 0 is the highest level, and it is the fallback selection.
        int selection = 0;
        int currentPos = levelSpinner.getSelectedItemPosition();

        Level currentLevel = null;  // find the current level
        if (currentPos != AdapterView.INVALID_POSITION) {
            currentLevel = (Level)levelSpinner.getAdapter().getItem(currentPos);
        }

        // A pending location wins only when it lies in this section. It is consumed here. If its
        // level is missing from the section, the highest level is selected.
        if (pendingLocation != null && pendingLocation.zone.equals(section.getZoneCode())) {
            for (int i = levels.size() - 1;i >= 0; i--) {
                if (levels.get(i).getLevel() == pendingLocation.level) {
                    selection = i;
                    break;
                }
            }
            // pendingLocation is cleared only once used. A location in another zone stays pending
            // until the camera reaches that zone.
            pendingLocation = null;
        } else if (currentLevel != null) {
            int find = -1;
            for (int i = levels.size() - 1;i >= 0; i--) {
                if (levels.get(i).getLevel() == currentLevel.getLevel()) {
                    find = i;
                    break;
                }
            }
            // When the new section lacks the displayed level, that level is put at the top and
            // stays selected. Crossing a zone boundary therefore never changes the level in view
            // by itself.
            if (find == -1) {
                // no matching level found; add the current level to the spinner
                levels.add(0, currentLevel);
            } else {
                selection = find;
            }
        }
        // Setting a new adapter and a selection goes through levelSelectedListener, which
        // publishes the level only when it differs from levelInView.
        levelSpinner.setAdapter(new LevelSpinnerAdapter(getActivity(), levels));
        levelSpinner.setSelection(selection);
    }

    /**
     * Adds the loaded icons to the map style.
     */
    private void addCategoryIcons(Map<String, Bitmap> imagesToAdd) {
        for (Map.Entry<String, Bitmap> current : imagesToAdd.entrySet()) {
            mapboxStyle.addImage(current.getKey(), current.getValue());
        }
    }

    /**
     * Decodes the category and POI icon files. Runs on a background scheduler.
     */
    private Map<String, Bitmap> loadPoiIcons() {
        // Category icons are read first, so a POI icon with the same key replaces the category
        // icon. Files that fail to decode are logged and skipped; they do not stop loading.
        Map<String, Bitmap> iconsToLoad = new HashMap<>();
        Map<String, File> categoryIconFiles = dataApi.getAllCategoryIconFile();

        for (Map.Entry<String, File> target : categoryIconFiles.entrySet()) {
            Bitmap data = BitmapFactory.decodeFile(target.getValue().getPath());
            if (data != null) {
                iconsToLoad.put(target.getKey(), data);
            } else {
                Log.e("CustomMapFragment", "Failed to load category icon " + target.getKey());
            }
        }

        Map<String, File> poiIconFiles = dataApi.getPoiIconFiles();
        for (Map.Entry<String, File> current : poiIconFiles.entrySet()) {
            Bitmap data = BitmapFactory.decodeFile(current.getValue().getPath());
            if (data != null) {
                iconsToLoad.put(current.getKey(), data);
            } else {
                Log.e("CustomMapFragment", "Failed to load POI icon " + current.getKey());
            }
        }
        return iconsToLoad;
    }

    /**
     * Registers the marker icon, the layers and the location component to the map.
     */
    private void addMapLayers() {
        Resources resources = getResources();

        Bundle extra = getArguments();
        int navigationLineBackgroundColor = resources.getColor(R.color.cpn_navigation_lines_background);
        int navigationLineForegroundColor = resources.getColor(R.color.cpn_navigation_lines_foreground);
        if (extra != null) {
            if (extra.containsKey(BUNDLE_KEY_NAVIGATION_LINE_BACKGROUND_COLOR)) {
                navigationLineBackgroundColor = extra.getInt(BUNDLE_KEY_NAVIGATION_LINE_BACKGROUND_COLOR);
            }
            if (extra.containsKey(BUNDLE_KEY_NAVIGATION_LINE_FOREGROUND_COLOR)) {
                navigationLineForegroundColor = extra.getInt(BUNDLE_KEY_NAVIGATION_LINE_FOREGROUND_COLOR);
            }
        }

        GeoJsonSource markersSource = new GeoJsonSource("markers-source",
                EMPTY_FEATURES);
        mapboxStyle.addSource(markersSource);

        mapboxStyle.addImage("marker-image", IconFactory.getInstance(getActivity()).fromResource(R.drawable.cpn_ic_poimarker).getBitmap());

        // value is reused below for the full-layer opacity; the walkway layer reads it first, so
        // the order matters.
        TypedValue value = new TypedValue();
        resources.getValue(R.dimen.cpn_walkway_layer_opacity, value, true);

        FillExtrusionLayer walkwayLayer = new FillExtrusionLayer("walkway-layer", "origin-geojson-source");
        {
            walkwayLayer.setProperties(PropertyFactory.fillExtrusionColor(Expression.get("fill")),
                    PropertyFactory.fillExtrusionHeight(Expression.get("height")),
                    PropertyFactory.fillExtrusionBase(Expression.get("base_height")),
                    PropertyFactory.fillExtrusionOpacity(value.getFloat())
            );
        }

        // navline style layer
        LineLayer navLineLayer = new LineLayer("nav-line-layer", "nav-line-source");
        navLineLayer.setProperties(
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineWidth(16.0F),
                PropertyFactory.lineColor(navigationLineBackgroundColor));

        LineLayer secondaryNavLineLayer = new LineLayer("animated-line-layer", "animated-line-source");
        secondaryNavLineLayer.setProperties(
                PropertyFactory.lineDasharray(LINE_DASH_ARRAY),
                PropertyFactory.lineColor(navigationLineForegroundColor),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineWidth(4.0F));

        // full-layer is added above the navigation lines and below the POI layers
        resources.getValue(R.dimen.cpn_full_layer_opacity, value, true);

        // value now holds cpn_full_layer_opacity, read after the walkway layer consumed the
        // earlier value.
        FillExtrusionLayer fullLayer = new FillExtrusionLayer("full-layer", "origin-geojson-source");
        {
            fullLayer.setProperties(PropertyFactory.fillExtrusionColor(Expression.get("fill")),
                    PropertyFactory.fillExtrusionHeight(Expression.get("height")),
                    PropertyFactory.fillExtrusionBase(Expression.get("base_height")),
                    PropertyFactory.fillExtrusionOpacity(value.getFloat())
            );
        }

        // custom navigation instruction layer
        SymbolLayer navigationInstructionLayer = new SymbolLayer(
                "navigation-instruction-layer", "navigation-instruction-source");
        {
            navigationInstructionLayer.withProperties(
                    PropertyFactory.textHaloWidth(0.7F),
                    PropertyFactory.textAnchor("top"),
                    PropertyFactory.textField(Expression.get("text")),
                    PropertyFactory.textIgnorePlacement(true),
                    PropertyFactory.textAllowOverlap(true),
                    PropertyFactory.textHaloColor(Expression.color(resources.getColor(android.R.color.white))),
                    PropertyFactory.textColor(Expression.color(resources.getColor(android.R.color.holo_red_dark))),
                    PropertyFactory.textSize(18.0F)
            );
        }

        SymbolLayer poiClickableLayer = new SymbolLayer("poi-clickable-layer", "origin-geojson-source");

        TypedValue markerScale = new TypedValue();
        resources.getValue(R.dimen.cpn_poi_marker_scale, markerScale, true);

        SymbolLayer markerStyleLayer = new SymbolLayer("markers-style-layer", "markers-source");
        markerStyleLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor("bottom"),
                PropertyFactory.iconImage("marker-image"),
                PropertyFactory.iconSize(markerScale.getFloat())
        );

        // Layers are stacked in the order added, bottom to top. Walkways sit under the navigation
        // lines, room extrusions sit above them, and POI symbols, the marker and the level-change
        // instructions are drawn on top.
        mapboxStyle.addLayer(walkwayLayer);
        mapboxStyle.addLayer(navLineLayer);
        mapboxStyle.addLayer(secondaryNavLineLayer);
        mapboxStyle.addLayer(fullLayer);
        mapboxStyle.addLayer(poiClickableLayer);
        mapboxStyle.addLayer(markerStyleLayer);
        mapboxStyle.addLayer(navigationInstructionLayer);
        overlayController.onLayersAdded();

        LocationComponentOptions.Builder locationComponentOptionsBuilder = LocationComponentOptions.builder(getActivity());
        locationComponentOptionsBuilder.layerBelow("markers-style-layer");
        locationComponentOptionsBuilder.compassAnimationEnabled(true);
        locationComponentOptionsBuilder.accuracyAnimationEnabled(false);
        LocationComponentOptions componentOptions = locationComponentOptionsBuilder.build();

        com.mapbox.mapboxsdk.location.LocationComponentActivationOptions.Builder customLocationLayerOptionsBuilder = com.mapbox.mapboxsdk.location.LocationComponentActivationOptions.builder(getContext(), mapboxStyle);
        customLocationLayerOptionsBuilder.locationComponentOptions(componentOptions);
        com.mapbox.mapboxsdk.location.LocationComponentActivationOptions customLocationLayerOptions = customLocationLayerOptionsBuilder.build();

        locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(customLocationLayerOptions);
        locationComponent.setRenderMode(RenderMode.COMPASS);
        locationComponent.setLocationEngine(null);
    }

    /**
     * Filters the layers to the given level and styles the POI layer.
     */
    @SuppressWarnings("unchecked")
    private MapboxMap applyLevelFilters(Integer level) {
        Resources resources = getResources();
        Context context = getContext();
        // Both extrusion filters use the same four category and below_path tests with this value.
        // Changing one without the other would draw a feature in both layers or in neither.
        Integer belowPathValue = 1;
        String displayNameKey = LocaleHelper.getLanguageCode(context, true);

        {
            FillExtrusionLayer filter = (FillExtrusionLayer) mapboxStyle.getLayer("walkway-layer");

            filter.setFilter(
                    Expression.all(new Expression[]{
                            Expression.eq(Expression.get("level"), Expression.literal(level)),
                            Expression.any(Expression.eq(Expression.get("category"), Expression.literal("walkway")),
                                  Expression.eq(Expression.get("category"), Expression.literal("footbridge")),
                                  Expression.eq(Expression.get("category"), Expression.literal("opentobelow")),
                                  Expression.eq(Expression.get("below_path"), Expression.literal(belowPathValue)))
                    })
            );
        }

        {
            FillExtrusionLayer filter = (FillExtrusionLayer) mapboxStyle.getLayer("full-layer");
            filter.setFilter(
                    Expression.all(new Expression[]{
                            Expression.eq(Expression.get("level"), Expression.literal(level)),
                            Expression.all(new Expression[]{
                                    Expression.neq(Expression.get("category"), Expression.literal("walkway")),
                                    Expression.neq(Expression.get("category"), Expression.literal("footbridge")),
                                    Expression.neq(Expression.get("category"), Expression.literal("opentobelow")),
                                    Expression.neq(Expression.get("below_path"), Expression.literal(belowPathValue))
                            })
                    })
            );


        }

        {
            SymbolLayer filter = (SymbolLayer)mapboxStyle.getLayer("poi-clickable-layer");
            filter.setFilter(
                    Expression.eq(Expression.get("level"), Expression.literal(level))
            );

            // The factor follows screen density: 0.66 at density 2.0, 0.99 at density 3.0.
            filter.withProperties(
                    PropertyFactory.iconImage(Expression.switchCase(
                            Expression.has("primary_icon"),
                            Expression.get("primary_icon"),
                            Expression.get("primary_category_code")
                    )),
                    PropertyFactory.iconSize(Expression.literal(screenDensity * 0.33)),
                    PropertyFactory.textOffset(new Float[] { 0f, 0.5f }),
                    PropertyFactory.textHaloWidth(0.7F),
                    PropertyFactory.textAllowOverlap(false),
                    PropertyFactory.iconAnchor("center"),
                    PropertyFactory.textAnchor("top"),

                    PropertyFactory.textColor(
                            Expression.get("color", Expression.get("style", Expression.get("poi")))
                    ),
                    PropertyFactory.textHaloColor(Expression.color(resources.getColor(android.R.color.white))),

                    PropertyFactory.textField(Expression.switchCase(
                            Expression.eq(Expression.get("type", Expression.get("poi")), Expression.literal("amenity")), Expression.get(displayNameKey, Expression.get("display_name", Expression.get("poi"))),
                            Expression.eq(Expression.get("type", Expression.get("poi")), Expression.literal("occupant")), Expression.get(displayNameKey, Expression.get("name", Expression.get("poi"))),
                            Expression.get(displayNameKey, Expression.get("name", Expression.get("poi")))
                    )),
                    PropertyFactory.textSize(
                            Expression.interpolate(Expression.linear(),
                                    Expression.zoom(),
                                    new Expression.Stop[]{
                                            Expression.stop(10.0F, Expression.toNumber(Expression.get("min_fontsize", Expression.get("font", Expression.get("style", Expression.get("poi")))))),
                                            Expression.stop(18.0F, Expression.toNumber(Expression.get("max_fontsize", Expression.get("font", Expression.get("style", Expression.get("poi"))))))
                                    }
                            )
                    ),
                    PropertyFactory.iconAllowOverlap(Expression.switchCase(
                            Expression.eq(Expression.get("category"), Expression.literal("elevator")), Expression.bool(new Expression[]{Expression.literal(true)}),
                            Expression.eq(Expression.get("category"), Expression.literal("escalator")), Expression.bool(new Expression[]{Expression.literal(true)}),
                            Expression.eq(Expression.get("category"), Expression.literal("elevator.lobby")), Expression.bool(new Expression[]{Expression.literal(true)}),
                            Expression.eq(Expression.get("category"), Expression.literal("elevator.parking")), Expression.bool(new Expression[]{Expression.literal(true)}),
                            Expression.bool(new Expression[]{Expression.literal(false)})
                    )),
                    PropertyFactory.textAllowOverlap(Expression.switchCase(
                            Expression.eq(Expression.get("category"), Expression.literal("elevator")), Expression.bool(new Expression[]{Expression.literal(true)}),
                            Expression.eq(Expression.get("category"), Expression.literal("escalator")), Expression.bool(new Expression[]{Expression.literal(true)}),
                            Expression.eq(Expression.get("category"), Expression.literal("elevator.lobby")), Expression.bool(new Expression[]{Expression.literal(true)}),
                            Expression.eq(Expression.get("category"), Expression.literal("elevator.parking")), Expression.bool(new Expression[]{Expression.literal(true)}),
                            Expression.bool(new Expression[]{Expression.literal(false)})
                    )),
                    PropertyFactory.textIgnorePlacement(Expression.switchCase(
                            Expression.eq(Expression.get("category"), Expression.literal("elevator")), Expression.bool(new Expression[]{Expression.literal(true)}),
                            Expression.eq(Expression.get("category"), Expression.literal("escalator")), Expression.bool(new Expression[]{Expression.literal(true)}),
                            Expression.eq(Expression.get("category"), Expression.literal("elevator.lobby")), Expression.bool(new Expression[]{Expression.literal(true)}),
                            Expression.eq(Expression.get("category"), Expression.literal("elevator.parking")), Expression.bool(new Expression[]{Expression.literal(true)}),
                            Expression.bool(new Expression[]{Expression.literal(false)})
                    ))
            );
        }

        {
            LineLayer filter = (LineLayer)mapboxStyle.getLayer("nav-line-layer");
            filter.setFilter(
                    Expression.eq(Expression.get("level"), Expression.literal(level))
            );
        }

        {
            SymbolLayer filter = (SymbolLayer)mapboxStyle.getLayer("navigation-instruction-layer");
            filter.setFilter(
                    Expression.eq(Expression.get("level"), Expression.literal(level))
            );
        }
        // The overlay controller is told after the filters change, on every level change and on
        // every language change.
        overlayController.onLevelChanged(level);
        return mapboxMap;
    }

    /**
     * Highlights user-clicked POI with a marker.
     */
    private void showPoiMarker(MapboxMap mapboxMap, LatLng latlng) {
        // The marker source always holds exactly one point, so selecting a new POI moves the
        // marker.
        ArrayList<Feature> geoPoint = new ArrayList<Feature>();
        geoPoint.add(Feature.fromGeometry(Point.fromLngLat(latlng.getLongitude(), latlng.getLatitude())));
        GeoJsonSource src = (GeoJsonSource)mapboxStyle.getSource("markers-source");
        src.setGeoJson(FeatureCollection.fromFeatures(geoPoint));
    }

    /**
     * Removes the POI marker from the map.
     */
    private void hidePoiMarker(MapboxMap mapboxMap) {
        GeoJsonSource src = (GeoJsonSource)mapboxStyle.getSource("markers-source");
        src.setGeoJson(EMPTY_FEATURES);
    }

    /**
     * Moves the camera to the destination.
     */
    private void moveCameraToPoi(Poi destination) {
        // The camera zooms to 19 on the selected POI. Its bearing stays unchanged.
        moveCamera(destination.getVenueLocation(), 19);
    }

    /**
     * Indicates to all of the registered {@link OnAutoFollowStateChangeListener}s that
     * autoFollow has changed.
     */
    private void setAutoFollowActive(Boolean active) {
        Boolean was = lastAutoFollow;
        lastAutoFollow = active;
        // The first value after initializeMap only records the state (lastAutoFollow was reset to
        // null), and a value equal to the last one is dropped. Listeners and the button tint react
        // only to real changes.
        if (was == null || (was != null && was.equals(lastAutoFollow))) {
            return;
        }
        if (autoFollowListener != null) {
            autoFollowListener.onAutoFollowChange(active);
        }

        // The two colors swap while auto-follow is on, so the button shows the state.
        if (active) {
            locateButton.getDrawable().setTint(defaultBackgroundColor);
            locateButton.getBackground().setTint(defaultTextColor);
            VenueLocation loc = latestUserLocation.get();
            if (loc != null) {
                // During navigation the bearing is kept unless alignUserHeading is set. Otherwise
                // the camera turns to the compass heading, or keeps its bearing when getHeading
                // returns NaN.
                if (navigationState.getValue() == NavigationState.ONGOING && !alignUserHeading) {
                    animateCamera(loc, -1, Float.NaN, 500);
                } else {
                    animateCamera(loc, -1, getHeading(), 500);
                }
                // Posted 10 ms after the 500 ms animation ends, so the location component's mode
                // is changed only after the camera has arrived. resetLocationMode skips the change
                // if auto-follow was turned off meanwhile.
                mapView.postDelayed(() -> resetLocationMode(), 510);
            }
        } else {
            locateButton.getDrawable().setTint(defaultTextColor);
            locateButton.getBackground().setTint(defaultBackgroundColor);
            locationComponent.setCameraMode(CameraMode.NONE);
        }
    }

    /**
     * Listen to level changed event by the user.
     */
    private void onLevelChanged(Integer level) {
        if (levelChangeListener != null) {
            levelChangeListener.onLevelChange(level);
        }

        applyLevelFilters(level);

        // Auto-follow is turned off when the user's level is not shown; otherwise the next
        // location update would move the camera back.
        VenueLocation current = latestUserLocation.get();
        if (current != null && current.level != level) {
            // disable follow mode when moving to a different level than the user
            autoFollow.accept(false);
        }

        if (current != null && current.level == level) {
            locationComponent.setLocationComponentEnabled(true);
        } else {
            locationComponent.setLocationComponentEnabled(false);
        }
        // In persistent mode a POI on another level keeps its selection but hides its marker.
        // Otherwise leaving the POI's level clears the selection.
        Poi poi = clickedPoi.getValue();
        if (persistPoiMarker && poi != NO_POI) {
            if (poi.getLevel() == level) {
                showPoiMarker(mapboxMap, poi.getLatLng());
            } else {
                hidePoiMarker(mapboxMap);
            }
        } else if (!persistPoiMarker && poi != NO_POI) {
            if (poi.getLevel() != level) {
                clickedPoi.accept(NO_POI);
            }
        }
        updateNavigationLevel(level);
    }

    /**
     * Updates the POI marker in the map.
     */
    private void onPoiSelected(Poi poi) {
        // Auto-follow is turned off first, so location updates do not pull the camera away from
        // the POI. The camera moves 50 ms after the marker is drawn.
        if (poi != NO_POI) {
            autoFollow.accept(false);
            showPoiMarker(mapboxMap, poi.getLatLng());
            mapView.postDelayed(() -> moveCameraToPoi(poi), 50);

            if (poiClickListener != null) {
                poiClickListener.onPoiClick(poi);
            }
            dataApi.reportPoiView(poi);
        } else {
            hidePoiMarker(mapboxMap);
            if (poiClickListener != null) {
                poiClickListener.onPoiUnclick();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("CustomMapFragment", "onCreate");
        com.mapbox.mapboxsdk.Mapbox.getInstance(getActivity(), getString(R.string.cpn_mapbox_api_key));
        super.onCreate(savedInstanceState);
    }

    /**
     * Loads the map style once the map is ready.
     */
    private void loadMapStyle(Resources resources, MapboxMap map) {
        Style.Builder styleBuilder = new Style.Builder();
        styleBuilder.fromUri(resources.getString(R.string.cpn_mapbox_streetstyle));

        map.setStyle(styleBuilder, (Style style) -> {
            onStyleLoaded(map, style);
        });
    }

    /**
     * The style is the second loading step; mapboxMap and mapboxStyle must be set before it is
     * counted.
     */
    private void onStyleLoaded(MapboxMap map, Style style) {
        this.mapboxMap = map;
        this.mapboxStyle = style;

        scheduleMapInit();
    }

    private void scheduleFailure() {
        io.reactivex.Completable.fromCallable(() -> markLoadFailed()).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe();
    }

    /**
     * Only the first failure while loading counts. A failure after SUCCESS, or after the view was
     * torn down, changes nothing. A listener registered later still learns of FAILED through
     * setOnMapInitializationDoneListener.
     */
    private Boolean markLoadFailed() {
        if (mapState != MapState.ONGOING) {
            return true;
        }
        mapState = MapState.FAILED;
        if (mapInitListener != null) {
            mapInitListener.onFailed();
        }
        return true;
    }

    /**
     * Counts one loading step on the main thread; the map is initialized once both the data and
     * the map style are ready.
     */
    private void scheduleMapInit() {
        io.reactivex.Completable.fromCallable(() -> countLoadStep()).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe();
    }

    /**
     * Exactly two steps lead to initializeMap: the data callback in dataUpdateCallback and the
     * style load in onStyleLoaded. They can arrive in either order. Steps that arrive after the
     * state leaves ONGOING are ignored.
     */
    private Boolean countLoadStep() {
        if (mapState != MapState.ONGOING) {
            return true;
        }
        loadStepCount++;
        // The test is equality, not "at least", so a third step (for example a second data
        // callback) never initializes the map twice.
        if (loadStepCount == 2) {
            initializeMap();
        }
        return true;
    }

    private float getHeading() {
        // NaN means no heading is known; animateCamera then keeps the current bearing.
        if (locationComponent == null) {
            return Float.NaN;
        }
        com.mapbox.mapboxsdk.location.CompassEngine compass = locationComponent.getCompassEngine();
        if (compass == null) {
            return Float.NaN;
        }
        return compass.getLastHeading();
    }

    private void initializeMap() {
        final Bundle extra = getArguments();
        final Resources resources = getResources();

        final Bundle safeExtra = extra == null ? new Bundle() : extra;

        List<Section> sections = dataApi.getSections();
        sectionsByZone = new HashMap<>();
        zonePolygons = new HashMap<>();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Section v : sections) {
            List<List<Point>> polygonCluster = new ArrayList<>();
            boolean polygonUsable = false;
            try {
                Bounding bounding = v.getBounding();
                // does this contains Polygon?
                if (bounding.getType().equals("Polygon")) {
                    List<Point> ring = new ArrayList<>();
                    // Polygon coordinates are a flat list of longitude, latitude pairs: [lng0,
                    // lat0, lng1, lat1, ...]. An odd count, a null bounding or any other failure
                    // lands in the catch block, and the section falls back to its WSEN box.
                    for (int i = 0; i < bounding.getCoordinates().size(); i += 2) {
                        Point p = Point.fromLngLat(bounding.getCoordinates().get(i),
                                                   bounding.getCoordinates().get(i+1));
                        ring.add(p);
                    }
                    polygonCluster.add(ring);
                    polygonUsable = true;
                } else {
                    Log.e("CustomMapFragment", String.format("Section %s: Cannot use polygon bounding because bounding.type is not 'Polygon'. Fallback to WSEN", v.getZoneCode()));
                }
            } catch(Exception e) {
                Log.e("CustomMapFragment", String.format("Section %s: Cannot use polygon bounding due to corrupted processing. Fallback to WSEN", v.getZoneCode()));
                e.printStackTrace();
            }

            // WSEN is read as west, south, east, north. Corner a (west, north) is repeated at the
            // end, so the fallback ring is closed as GeoJSON polygons require.
            double xw = v.getWsen().get(0);
            double xs = v.getWsen().get(1);
            double xe = v.getWsen().get(2);
            double xn = v.getWsen().get(3);
            Point a = Point.fromLngLat(xw, xn);
            Point b = Point.fromLngLat(xe, xn);
            Point c = Point.fromLngLat(xe, xs);
            Point d = Point.fromLngLat(xw, xs);
            if (!polygonUsable) {
                List<Point> ring = new ArrayList<>();
                ring.addAll(Arrays.asList(a, b, c, d, a));
                polygonCluster.add(ring);
            }
            sectionsByZone.put(v.getZoneCode(), v);
            zonePolygons.put(v.getZoneCode(), Polygon.fromLngLats(polygonCluster));

            // The venue bounds always come from the WSEN corners, even when the polygon is used.
            // For example, WSEN [10.0, 20.0, 10.2, 20.1] adds (lat 20.1, lng 10.0) and (lat 20.0,
            // lng 10.2).
            builder.include(new LatLng(a.latitude(), a.longitude()));
            builder.include(new LatLng(c.latitude(), c.longitude()));
        }
        venueBounds = builder.build();

        this.levelsByZone = new HashMap<>();
        this.levelsByZoneAndNumber = new HashMap<>();
        for (Level v : dataApi.getLevels()) {
            // fetch the level info
            String zoneCode = v.getZoneCode();
            if (!this.levelsByZone.containsKey(zoneCode)) {
                this.levelsByZone.put(zoneCode, new ArrayList<>());
                this.levelsByZoneAndNumber.put(zoneCode, new HashMap<>());
            }
            this.levelsByZone.get(zoneCode).add(v);
            this.levelsByZoneAndNumber.get(zoneCode).put(v.getLevel(), v);
        }
        // findDefaultLevel, updateLevelSpinner and the spinner order all depend on this descending
        // sort. In levelsByZoneAndNumber a duplicate level number keeps only the last Level read,
        // while the list keeps both.
        for (List<Level> levelsInside : levelsByZone.values()) {
            // sort each zone in decreasing order
            Collections.sort(levelsInside, (a,b) -> compareLevelsDescending(a, b));
        }
        io.reactivex.Observable.fromCallable(this::loadPoiIcons)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()) // execute on a background scheduler
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()) // continue on the main thread
                .subscribe(this::addCategoryIcons);

        // set the content of the zone label
        zoneLabel.setVisibility(zoneLabelEnabled ? View.VISIBLE : View.INVISIBLE);
        applyGravityMargins(zoneLabelGravity, zoneLabel, resources.getDimensionPixelSize(R.dimen.cpn_txtzone_margin));
        // With a single section the zone can never change, so camera moves are not watched at all.
        if (sectionsByZone.size() != 1) {
            mapboxMap.addOnCameraMoveListener(cameraMoveListener);
        }
        // initialize the content of the level spinner
        levelSpinner.setVisibility(floorSelectorEnabled ? View.VISIBLE : View.INVISIBLE);
        levelSpinner.setOnItemSelectedListener(levelSelectedListener);
        levelSpinner.setSpinnerEventsListener(spinnerEventsListener);

        locateAndLevelButtons.setVisibility(View.VISIBLE);
        applyGravityMargins(locationButtonGravity, locateAndLevelButtons, resources.getDimensionPixelSize(R.dimen.cpn_buttons_column_margin));

        // add the toggle location button
        locateButton.setVisibility(toggleLocationButtonEnabled ? View.VISIBLE : View.INVISIBLE);
        locateButton.setOnClickListener(this::toggleAutoFollow);

        UiSettings ui = mapboxMap.getUiSettings();
        ui.setLogoEnabled(false);
        ui.setAttributionEnabled(false);
        ui.setCompassEnabled(compassEnabled);
        ui.setCompassGravity(compassGravity);
        ui.setTiltGesturesEnabled(tiltGestureEnabled);
        ui.setRotateGesturesEnabled(rotateGestureEnabled);

        // The camera target is confined to the combined box of all sections, so panning cannot
        // leave the venue.
        mapboxMap.setLatLngBoundsForCameraTarget(venueBounds);
        CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
        if (safeExtra.containsKey(BUNDLE_KEY_INITIAL_CAMERA_LATITUDE)
            && safeExtra.containsKey(BUNDLE_KEY_INITIAL_CAMERA_LONGITUDE)) {

            double lat = safeExtra.getDouble(BUNDLE_KEY_INITIAL_CAMERA_LATITUDE);
            double lng = safeExtra.getDouble(BUNDLE_KEY_INITIAL_CAMERA_LONGITUDE);

            // An explicit initial target must be a valid latitude and longitude. Without both keys
            // the target falls back to the center of venueBounds.
            if (lat < -90 || lat > 90) {
                throw new IllegalArgumentException("BUNDLE_KEY_INITIAL_CAMERA_LATITUDE must be between -90 and 90 degree");
            }
            if (lng < -180 || lng > 180) {
                throw new IllegalArgumentException("BUNDLE_KEY_INITIAL_CAMERA_LONGITUDE must be between -180 and 180 degree");
            }

            cameraBuilder.target(new LatLng(lat, lng));
        } else {
            cameraBuilder.target(venueBounds.getCenter());
        }

        double initialBearing;
        if (safeExtra.containsKey(BUNDLE_KEY_INITIAL_CAMERA_BEARING)) {
            initialBearing = safeExtra.getDouble(BUNDLE_KEY_INITIAL_CAMERA_BEARING);
        } else {
            TypedValue out = new TypedValue();
            resources.getValue(R.dimen.cpn_mapview_camera_initial_bearing, out, true);
            initialBearing = out.getFloat();
        }
        cameraBuilder.bearing(initialBearing);

        double initialTilt;
        if (safeExtra.containsKey(BUNDLE_KEY_INITIAL_CAMERA_TILT)) {
            initialTilt = safeExtra.getDouble(BUNDLE_KEY_INITIAL_CAMERA_TILT);
        } else {
            TypedValue out = new TypedValue();
            resources.getValue(R.dimen.cpn_mapview_camera_initial_tilt, out, true);
            initialTilt = out.getFloat();
        }
        cameraBuilder.tilt(initialTilt);

        double minZoom;
        String minZoomLabel;
        if (safeExtra.containsKey(BUNDLE_KEY_CAMERA_MIN_ZOOM)) {
            minZoom = safeExtra.getDouble(BUNDLE_KEY_CAMERA_MIN_ZOOM);
            minZoomLabel = "BUNDLE_KEY_CAMERA_MIN_ZOOM";
        } else {
            minZoom = resources.getInteger(R.integer.cpn_mapview_camera_min_zoom);
            minZoomLabel = "cpn_mapview_camera_min_zoom";
        }

        // Zoom values from the bundle or from resources must lie in 0 to 25.5. The checks run in
        // order: min, then max, then min not above max, then initial inside [min, max]. The first
        // violation throws from initializeMap.
        if (minZoom < 0 || minZoom > 25.5) {
            throw new IllegalArgumentException(String.format("%s must be between %.1f and %.1f", minZoomLabel, 0f, 25.5f));
        }
        mapboxMap.setMinZoomPreference(minZoom);

        double maxZoom;
        String maxZoomLabel;
        if (safeExtra.containsKey(BUNDLE_KEY_CAMERA_MAX_ZOOM)) {
            maxZoom = safeExtra.getDouble(BUNDLE_KEY_CAMERA_MAX_ZOOM);
            maxZoomLabel = "BUNDLE_KEY_CAMERA_MAX_ZOOM";
        } else {
            maxZoom = resources.getInteger(R.integer.cpn_mapview_camera_max_zoom);
            maxZoomLabel = "cpn_mapview_camera_max_zoom";
        }

        if (maxZoom < 0 || maxZoom > 25.5) {
            throw new IllegalArgumentException(String.format("%s must be between %.1f and %.1f", maxZoomLabel, 0f, 25.5f));
        }
        if (minZoom > maxZoom) {
            throw new IllegalArgumentException(String.format("%s must not be larger than %s", minZoomLabel, maxZoomLabel));
        }
        mapboxMap.setMaxZoomPreference(maxZoom);

        double initialZoom;
        String initialZoomLabel;
        if (safeExtra.containsKey(BUNDLE_KEY_INITIAL_CAMERA_ZOOM)) {
            initialZoom = safeExtra.getDouble(BUNDLE_KEY_INITIAL_CAMERA_ZOOM);
            initialZoomLabel = "BUNDLE_KEY_INITIAL_CAMERA_ZOOM";
        } else {
            initialZoom = resources.getInteger(R.integer.cpn_mapview_camera_initial_zoom);
            initialZoomLabel = "cpn_mapview_camera_initial_zoom";
        }
        if (initialZoom < 0 || initialZoom > 25.5) {
            throw new IllegalArgumentException(String.format("%s must be between %.1f and %.1f", initialZoomLabel, 0f, 25.5f));
        }
        // For example, min 15 and max 20 reject an initial zoom of 21 even though 21 is within 0
        // to 25.5.
        if (initialZoom < minZoom || initialZoom > maxZoom) {
            throw new IllegalArgumentException(String.format("%s must be between within the range defined by %s and %s", initialZoomLabel, minZoomLabel, maxZoomLabel));
        }
        cameraBuilder.zoom(initialZoom);

        mapboxMap.setCameraPosition(cameraBuilder.build());

        mapView.setOnTouchListener(mapTouchListener);
        mapboxMap.addOnMapClickListener(mapClickHandler);

        // add the basemap
        GeoJsonSource vectorSrc = new GeoJsonSource("origin-geojson-source", dataApi.readGeoJsonText());
        // The sources are added before addMapLayers, whose layers refer to them by id.
        mapboxStyle.addSource(vectorSrc);

        GeoJsonSource navLineSrc = new GeoJsonSource("nav-line-source", EMPTY_FEATURES);
        mapboxStyle.addSource(navLineSrc);

        GeoJsonSource animatedLineSrc = new GeoJsonSource("animated-line-source", EMPTY_FEATURES);
        mapboxStyle.addSource(animatedLineSrc);

        GeoJsonSource navigationInstructionSrc = new GeoJsonSource("navigation-instruction-source", EMPTY_FEATURES);
        mapboxStyle.addSource(navigationInstructionSrc);

        this.addMapLayers();

        // set up subscribers, subscriptions, and map the initial section
        this.subscriptions = new LinkedList<>();
        this.sectionInView = com.jakewharton.rxrelay2.BehaviorRelay.create();
        this.levelInView = com.jakewharton.rxrelay2.BehaviorRelay.create();
        // Clearing lastAutoFollow makes setAutoFollowActive treat the next value it receives as
        // the starting state, with no listener call.
        this.lastAutoFollow = null;
        this.autoFollow = com.jakewharton.rxrelay2.BehaviorRelay.createDefault(false);
        this.navigationState = com.jakewharton.rxrelay2.BehaviorRelay.createDefault(NavigationState.NONE);
        this.clickedPoi = com.jakewharton.rxrelay2.BehaviorRelay.createDefault(NO_POI);

        overlayController.initialize();

        subscriptions.add(this.levelInView.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::onLevelChanged));
        subscriptions.add(this.sectionInView.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::onSectionChanged));
        subscriptions.add(this.autoFollow.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::setAutoFollowActive));
        subscriptions.add(this.navigationState.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((state) ->  {
            onNavigationStateChanged(navLineSrc, navigationInstructionSrc, animatedLineSrc, state);
        }));
        subscriptions.add(this.clickedPoi.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::onPoiSelected));

        Section initialSection = null;
        Integer initialLevelNumber = null;
        Info info = dataApi.getInfo();
        if (info != null) {
            String code = info.getDefaultLevelSlug();
            Level level = null;
            if (code != null) {
                for (Map.Entry<String, List<Level>> entry : levelsByZone.entrySet()) {
                    for (Level cur : entry.getValue()) {
                        if (cur.getCode().equals(code)) {
                            level = cur;
                            break;
                        }
                    }
                    if (level != null) {
                        break;
                    }
                }

                if (level != null) {
                    initialSection = sectionsByZone.get(level.getZoneCode());
                    initialLevelNumber = level.getLevel();
                }
            }
        }

        // With no usable default level slug, the section closest to the camera target wins.
        // Distances within 1e-6 of each other count as a tie.
        if (initialSection == null) {
            LatLng latlng = mapboxMap.getCameraPosition().target;
            Point current = Point.fromLngLat(latlng.getLongitude(), latlng.getLatitude());

            double minDistance = Double.POSITIVE_INFINITY;
            for (Map.Entry<String, Polygon> entry : zonePolygons.entrySet()) {
                Section source = sectionsByZone.get(entry.getKey());
                Integer newLevel = findDefaultLevel(source);
                double displacement = GeoDistance.distanceToPolygon(current, entry.getValue());
                boolean changeSection = false;
                if (initialSection == null) {
                    changeSection = true;
                } else if (displacement + 1e-6 < minDistance) {
                    // strictly closer
                    changeSection = true;
                } else if (Math.abs(minDistance - displacement) <= 1e-6) {
                    // on a tie, prefer a non-negative level, the lowest one; else the highest negative one
                    if (newLevel >= 0) {
                        // On a tie a non-negative default level beats a negative one, and the
                        // lower non-negative one wins. Example: with the target inside two zones
                        // whose defaults are 2 and 0, zone 0 wins. Between 1 and -1, level 1 wins.
                        if (initialLevelNumber < 0 || newLevel < initialLevelNumber) {
                            changeSection = true;
                        }
                    } else if (initialLevelNumber < 0) {
                        // Between two negative defaults the higher one wins: -1 beats -2.
                        if (newLevel > initialLevelNumber) {
                            changeSection = true;
                        }
                    }
                }
                if (changeSection) {
                    minDistance = displacement;
                    initialSection = source;
                    initialLevelNumber = newLevel;
                }
            }
        }
        // The spinner level is chosen 200 ms later, after the section change has rebuilt the
        // spinner adapter in onSectionChanged.
        sectionInView.accept(initialSection);
        int target = initialLevelNumber;
        mapView.postDelayed(() -> selectLevelInSpinner(target), 200);

        LocaleHelper.registerPreferenceChangeListener(getContext(), preferenceChangeListener);
    }

    /**
     * Compares the levels by their levels, sorted by descending level number.
     */
    private static int compareLevelsDescending(Level a, Level b) {
        // Negating compareTo sorts by descending level: [0, 2, -1] becomes [2, 0, -1].
        return -a.getLevel().compareTo(b.getLevel());
    }

    private void selectLevelInSpinner(int target) {
        if (mapState != MapState.ONGOING) {
            return;
        }
        // select the default level
        int pos = -1;
        // The search runs from the end, so when a level number appears twice, the later entry is
        // selected.
        for (int i = levelSpinner.getAdapter().getCount() - 1; i >= 0; i--) {
            Level lvlIter = (Level)levelSpinner.getAdapter().getItem(i);
            if (lvlIter.getLevel() == target) {
                pos = i;
                break;
            }
        }

        if (pos != -1) {
            levelSpinner.setSelection(pos);
        }

        // Until this posted call runs, the map is still ONGOING, so location updates and the
        // resume path stay inactive.
        mapView.postDelayed(() -> onMapSuccess(), 700);
    }

    /**
     * Reached about 900 ms after initializeMap (200 ms plus 700 ms of posted delays). If the view
     * was destroyed in between, mapState is no longer ONGOING and nothing happens.
     */
    private void onMapSuccess() {
        if (mapState != MapState.ONGOING) {
            return;
        }
        // SUCCESS must be set before the last known location is replayed, because onLocationUpdate
        // ignores every update until then.
        mapState = MapState.SUCCESS;

        VenueLocation location = locationEngine.getLastKnownLocation();
        if (location != null) {
            onLocationUpdate(location);
        }

        if (mapInitListener != null) {
            mapInitListener.onSuccess();
        }

        // When the fragment is paused or permission is missing, no callback is added here.
        // resumeLocationUpdates adds it on the next onResume.
        if (!isLocationPermissionGranted() || !isResumed()) {
            return;
        }
        locationEngine.addEngineStatusCallback(locationEngineCallback);
    }

    /**
     * Resumes location updates as scheduled in {@link #onResume()}.
     */
    private void resumeLocationUpdates() {
        // Location updates are only wanted once the map is ready, permission is granted and the
        // fragment is still resumed after the 300 ms delay.
        if (mapState != MapState.SUCCESS) {
            return;
        }
        if (!isLocationPermissionGranted() || !isResumed()) {
            return;
        }
        locationEngine.addEngineStatusCallback(locationEngineCallback);
    }

    /**
     * Registers a listener for when the map has finished loading. If loading already finished or
     * failed, the listener is notified immediately.
     */
    public void setOnMapInitializationDoneListener(OnMapInitializationDoneListener listener) {
        // Registering the same listener again does nothing, so it is not notified twice. A new
        // listener added after loading finished learns the result immediately.
        if (listener == this.mapInitListener) {
            return;
        }
        this.mapInitListener = listener;
        if (this.mapInitListener == null) {
            return;
        }

        if (mapState == MapState.SUCCESS) {
            this.mapInitListener.onSuccess();
        } else if (mapState == MapState.FAILED) {
            this.mapInitListener.onFailed();
        }
    }

    /**
     * Registers a listener for when {@link #levelInView} changes due to user interaction or
     * setup code.
     */
    public void setOnLevelChangeListener(OnLevelChangeListener listener) {
        this.levelChangeListener = listener;
    }

    /**
     * Registers a listener for when {@link #sectionInView} changes due to user interaction or
     * setup code.
     */
    public void setOnSectionInViewChangeListener(OnSectionInViewChangeListener listener) {
        this.sectionChangeListener = listener;
    }

    /**
     * Registers a listener for when {@link #clickedPoi} changes due to user interaction or
     * setup code.
     */
    public void setOnPoiClickListener(OnPoiClickListener listener) {
        this.poiClickListener = listener;
    }

    /**
     * Registers a listener for clicks on the map.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    /**
     * Registers a listener for when {@link #autoFollow} changes.
     */
    public void setOnAutoFollowStateChangeListener(OnAutoFollowStateChangeListener listener) {
        this.autoFollowListener = listener;
    }

    /**
     * Registers a callback for navigation mode that is triggered by {@link #demonstrateNavigation(Poi, Poi)}.
     */
    public void setNavigationDemonstrationCallback(NavigationDemonstrationCallback callback) {
        this.demonstrationCallback = callback;
    }

    /**
     * Registers a callback for navigation mode that is triggered by {@link #navigateFromCurrentLocation(Poi)}.
     */
    public void setNavigationFromCurrentLocationCallback(NavigationCallback callback) {
        this.navigationCallback = callback;
    }

    /**
     * Selects the POI with the given code, which places a marker on it.
     */
    public void addMarkerToPoi(String code) {
        Poi current = clickedPoi.getValue();
        Poi found = dataApi.getPoiByCode(code);
        if (found != null) {
            if (current == NO_POI || current != NO_POI && !current.getCode().equals(code)) {
                clickedPoi.accept(found);
            }
        }
    }

    /**
     * Clears the clickedPoi and removes its marker on map
     */
    public void removeCurrentPoiMarker() {
        if (clickedPoi.getValue() != NO_POI) {
            clickedPoi.accept(NO_POI);
        }
    }

    /**
     * Returns the POI selected on the map, or {@code null} if none is selected.
     */
    public Poi getClickedPoi() {
        Poi poi = clickedPoi.getValue();
        return poi == NO_POI ? null : poi;
    }

    /**
     * Requests for location permission from the end-user.
     */
    public void requestLocationPermission() {
        // safety checking
        if (getActivity() == null) {
            return;
        }
        LocationEngine.requestLocationPermission(getActivity(), 100);
    }

    /**
     * Inquires from LocationEngine API if location permission is already granted by the end-user.
     */
    public boolean isLocationPermissionGranted() {
        return locationEngine.isLocationPermissionGranted();
    }

    /**
     * Either shows or hides the zone label.
     */
    public void setZoneLabelEnabled(boolean enabled) {
        if (enabled == zoneLabelEnabled) {
            return;
        }

        zoneLabelEnabled = enabled;
        // Before SUCCESS the value is only stored; initializeMap applies it when the map loads.
        // The floor selector and location button setters follow the same rule.
        if (mapState == MapState.SUCCESS) {
            zoneLabel.setVisibility(zoneLabelEnabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Determines if there exists a zone label in the map.
     */
    public boolean isZoneLabelEnabled() {
        return this.zoneLabelEnabled;
    }

    /**
     * Either shows or hides the button that handles auto-follow.
     */
    public void setToggleLocationButtonEnabled(boolean enabled) {
        if (enabled == toggleLocationButtonEnabled) {
            return;
        }

        toggleLocationButtonEnabled = enabled;
        if (mapState == MapState.SUCCESS) {
            locateButton.setVisibility(toggleLocationButtonEnabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Determines if there exists a button for auto-follow in the map.
     */
    public boolean isToggleLocationButtonEnabled() {
        return this.toggleLocationButtonEnabled;
    }

    /**
     * Either shows or hides the level spinner
     */
    public void setFloorSelectorEnabled(boolean enabled) {
        if (floorSelectorEnabled == enabled) {
            return;
        }

        floorSelectorEnabled = enabled;
        if (mapState == MapState.SUCCESS) {
            levelSpinner.setVisibility(floorSelectorEnabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Returns if the level spinner is enabled
     */
    public boolean isFloorSelectorEnabled() {
        return this.floorSelectorEnabled;
    }

    /**
     * Either shows or hides the compass control
     */
    public void setCompassEnabled(boolean enabled) {
        if (compassEnabled == enabled) {
            return;
        }

        compassEnabled = enabled;
        // Before the map exists the value is only stored; initializeMap applies it to the UI
        // settings.
        if (mapboxMap != null) {
            mapboxMap.getUiSettings().setCompassEnabled(compassEnabled);
        }
    }

    /**
     * Returns if the compass control is enabled
     */
    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    /**
     * Sets the gravity of the compass
     */
    public void setCompassGravity(int gravity) {
        if (gravity == compassGravity) {
            return;
        }

        compassGravity = gravity;
        if (mapboxMap != null) {
            mapboxMap.getUiSettings().setCompassGravity(compassGravity);
        }
    }

    /**
     * Returns the gravity of the compass
     */
    public int getCompassGravity() {
        return compassGravity;
    }

    /**
     * Either enables or disables the rotation gesture
     */
    public void setRotateGestureEnabled(boolean enabled) {
        if (enabled == rotateGestureEnabled) {
            return;
        }

        rotateGestureEnabled = enabled;
        if (mapboxMap != null) {
            mapboxMap.getUiSettings().setRotateGesturesEnabled(rotateGestureEnabled);
        }
    }

    /**
     * Returns if the rotation gesture control is enabled
     */
    public boolean isRotateGestureEnabled() {
        return rotateGestureEnabled;
    }

    /**
     * Either enables or disables the tilt gesture
     */
    public void setTiltGestureEnabled(boolean enabled) {
        if (enabled == tiltGestureEnabled) {
            return;
        }

        tiltGestureEnabled = enabled;
        if (mapboxMap != null) {
            mapboxMap.getUiSettings().setTiltGesturesEnabled(tiltGestureEnabled);
        }
    }

    /**
     * Returns if the tilt gesture control is enabled
     */
    public boolean isTiltGestureEnabled() {
        return tiltGestureEnabled;
    }

    /**
     * Either enables or disables the marker persistence upon map-click.
     */
    public void setPersistPoiMarker(boolean persistPoiMarker) {
        // Switching modes clears a selection that is on another level. In persistent mode its
        // marker would stay hidden, and in the other mode it would have been cleared already.
        if (persistPoiMarker != this.persistPoiMarker && mapState == MapState.SUCCESS) {
            Poi poi = clickedPoi.getValue();
            if (poi != NO_POI && !poi.getLevel().equals(levelInView.getValue())) {
                clickedPoi.accept(NO_POI);
            }
        }
        this.persistPoiMarker = persistPoiMarker;
    }

    /**
     * Returns whether the POI marker persists upon map-click.
     */
    public boolean getPersistPoimarker() {
        return persistPoiMarker;
    }

    /**
     * Sets the gravity of the zone label
     */
    public void setZoneLabelGravity(int gravity) {
        if (zoneLabelGravity == gravity) {
            return;
        }

        zoneLabelGravity = gravity;
        if (mapState == MapState.SUCCESS) {
            applyGravityMargins(gravity, zoneLabel, getResources().getDimensionPixelSize(R.dimen.cpn_txtzone_margin));
        }
    }

    /**
     * Gets the gravity of the zone label
     */
    public int getZoneLabelGravity() {
        return zoneLabelGravity;
    }

    /**
     * The new layout params replace the old ones, so earlier constraints and margins are dropped.
     */
    private void applyGravityMargins(int gravity, View target, int padding) {
        // apply margins
        ConstraintLayout.LayoutParams newParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        newParams.setMargins(padding, padding, padding, padding);

        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            newParams.topToTop = R.id.mapView;
        }
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            newParams.bottomToBottom = R.id.mapView;
        }
        // The checks require Gravity.START and Gravity.END. Gravity.LEFT or Gravity.RIGHT alone
        // lacks the relative bit and matches neither.
        if ((gravity & Gravity.START) == Gravity.START) {
            newParams.startToStart = R.id.mapView;
        }
        if ((gravity & Gravity.END) == Gravity.END) {
            newParams.endToEnd = R.id.mapView;
        }

        target.setLayoutParams(newParams);
    }

    /**
     * Sets the gravity of the location button group
     */
    public void setLocationButtonGroupGravity(int gravity) {
        if (locationButtonGravity == gravity) {
            return;
        }

        locationButtonGravity = gravity;
        if (mapState == MapState.SUCCESS) {
            applyGravityMargins(gravity, locateAndLevelButtons, getResources().getDimensionPixelSize(R.dimen.cpn_buttons_column_margin));
        }
    }

    /**
     * Returns the gravity of the location button group
     */
    public int getLocationButtonGroupGravity() {
        return locationButtonGravity;
    }

    /**
     * Returns the level currently displayed.
     */
    public Integer getLevelInView() {
        return levelInView.getValue();
    }

    /**
     * Returns the section currently displayed.
     */
    public Section getSectionInView() {
        return sectionInView.getValue();
    }

    /**
     * Moves the camera to the given level at the current camera target, if any zone has that level.
     */
    public void displayMapAtLevel(int level) {
        boolean found = false;
        // The level must exist in some zone, but the location uses the current section's zone. If
        // that zone lacks the level, no spinner entry matches and only pendingLocation records it.
        for (Map<Integer, Level> perzone : levelsByZoneAndNumber.values()) {
            if (perzone.containsKey(level)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }

        LatLng target = mapboxMap.getCameraPosition().target;
        VenueLocation venueLocation = new VenueLocation(target.getLatitude(), target.getLongitude(), level, sectionInView.getValue().getZoneCode());
        moveCamera(venueLocation, -1);
    }

    /**
     * Hides or shows beginning and ending orign/destination label in a navigation
     */
    public void setNavigationBannerEnabled(boolean enabled) {
        // Disabling the banner during navigation hides it at once, because
        // setNavigationPanelVisible(true) shows the banner only when it is enabled.
        this.navigationBannerEnabled = enabled;
        if (navigationState == null) {
            return;
        }
        NavigationState state = navigationState.getValue();
        if (state == null || state != NavigationState.ONGOING) {
            return;
        }
        setNavigationPanelVisible(true);
    }

    /**
     * Determines if the beginning and ending orign/destination label in a potential navigation
     * is visible.
     */
    public boolean isNavigationBannerEnabled() {
        return this.navigationBannerEnabled;
    }

    /**
     * Toggles if a popup message should be visible when user reaches destination of a real navigation
     * mode.
     */
    public void setArrivedDestinationEnabled(boolean arrivedDestinationEnabled) {
        this.arrivedDestinationEnabled = arrivedDestinationEnabled;
    }

    /**
     * Returns the value indicating if a popup message will be displayed when user reaches destination of
     * a real navigation mode.
     */
    public boolean isArrivedDestinationEnabled() {
        return this.arrivedDestinationEnabled;
    }

    /**
     * Toggles if the camera follows the user location during navigation.
     */
    public void setAutoFollowDuringNavigationEnabled(boolean autoFollowDuringNavigation) {
        if (autoFollowDuringNavigation == this.autoFollowDuringNavigation) {
            return;
        }

        this.autoFollowDuringNavigation = autoFollowDuringNavigation;
        if (navigationState == null) {
            return;
        }

        NavigationState state = navigationState.getValue();
        if (state == null || state != NavigationState.ONGOING) {
            return;
        }

        // Re-enabling during navigation turns auto-follow on at once and restarts the 7-second
        // ticks. With these ticks, auto-follow turned off by a touch comes back on at the next
        // tick.
        if (this.autoFollowDuringNavigation) {
            if (autoFollowSubscription != null) {
                autoFollowSubscription.dispose();
            }

            // move immediately
            autoFollow.accept(true);

            autoFollowSubscription = io.reactivex.Observable.interval(7, TimeUnit.SECONDS)
                .timeInterval()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(tick -> onAutoFollowTick(tick));
        } else if (autoFollowSubscription != null) {
            // Disabling drops the ticks. Auto-follow itself stays in its current state.
            autoFollowSubscription.dispose();
            autoFollowSubscription = null;
        }
    }

    /**
     * Returns if the camera follows the user location during navigation.
     */
    public boolean isAutoFollowDuringNavigationEnabled() {
        return this.autoFollowDuringNavigation;
    }

    /**
     * Enables or disables standard behavior for map click when navigation is active.
     * @param allowMapClickDuringNavigation
     */
    public void setAllowMapClickDuringNavigation(boolean allowMapClickDuringNavigation) {
        this.allowMapClickDuringNavigation = allowMapClickDuringNavigation;
    }

    /**
     * Returns {@code true} if map clicks keep their standard behavior during navigation.
     */
    public boolean getAllowMapClickDuringNavigation() {
        return this.allowMapClickDuringNavigation;
    }

    /**
     * Turns auto-follow on or off.
     */
    public void setAutoFollowState(boolean enabled) {
        if (enabled == autoFollow.getValue()) {
            return;
        }

        autoFollow.accept(enabled);
    }

    /**
     * Returns whether auto-follow is on.
     */
    public boolean getAutoFollowState() {
        return autoFollow.getValue();
    }

    /**
     * Returns whether a navigation is ongoing.
     */
    public boolean isNavigationOngoing() {
        return navigationState.getValue() == NavigationState.ONGOING;
    }

    /**
     * The kind decides which path search runs and how failure is reported. The status is read
     * after the search finishes to decide whether its result counts.
     */
    private class NavigationRequest {
        public static final int STATUS_ONGOING = 1;
        public static final int STATUS_CANCELLED = 2;
        public static final int FROM_POI = 1;
        public static final int FROM_LOCATION = 2;
        public static final int RENAVIGATION = 3;
        public int kind;
        public int status;
        public Poi origin;
        public Poi destination;

        NavigationRequest() {
            status = STATUS_ONGOING;
            origin = null;
            destination = null;
        }
    }

    /**
     * This handles state changes of the {@link #navigationState}.
     * @param source the navigation line source
     * @param instructionSource the navigation instruction source
     * @param animatedLineSource what the animation engine uses
     * @param newState the possible new state {@link NavigationState}
     */
    private void onNavigationStateChanged(
            GeoJsonSource source,
            GeoJsonSource instructionSource,
            GeoJsonSource animatedLineSource,
            NavigationState newState) {
        // Callbacks are chosen by navigationMode, so the path handlers set the mode before
        // publishing ONGOING.
        if (newState == NavigationState.ONGOING) {
            if (navigationMode == 1 && demonstrationCallback != null) {
                demonstrationCallback.onStart();
            } else if (navigationMode == 2 && navigationCallback != null) {
                navigationCallback.onStart();
            }
            setNavigationPanelVisible(true);
        } else if (newState == NavigationState.FINISHED || newState == NavigationState.FINISHED_EARLY
                || newState == NavigationState.FAILED_END) {
            // properly cleans up the navigation state

            final int capturedMode = navigationMode;
            // The mode and the destination are captured before cleanup resets them, because the
            // callbacks and the arrival dialog below still need them.
            final Poi capturedDestination = navigationDestination;

            navigationMode = -1;

            setNavigationPanelVisible(false);

            navigationOrigin = null;
            navigationDestination = null;

            navigationPaths.set(null);
            navigationGeoJson.set(null);
            animatedLines.set(null);

            // The three sources are emptied so no line, dash or instruction stays visible on any
            // level.
            source.setGeoJson(EMPTY_FEATURES);
            instructionSource.setGeoJson(EMPTY_FEATURES);
            animatedLineSource.setGeoJson(EMPTY_FEATURES);

            // trigger status interfaces
            if (capturedMode == 2 && navigationCallback != null) {
                if (newState == NavigationState.FINISHED) {
                    navigationCallback.onArrive();
                } else if (newState == NavigationState.FINISHED_EARLY) {
                    navigationCallback.onEnd();
                } else {
                    navigationCallback.onFailed();
                }
            } else if (capturedMode == 1 && demonstrationCallback != null) {
                demonstrationCallback.onEnd();
            }
            // The arrival dialog appears only for navigation from the current location that ended
            // by arriving, and only when arrivedDestinationEnabled is set.
            if (capturedMode == 2 && arrivedDestinationEnabled &&
                    newState == NavigationState.FINISHED) {
                scheduleArrivedDialog(capturedDestination);
            }

            if (animationSubscription != null) {
                animationSubscription.dispose();
            }
            if (autoFollowSubscription != null) {
                autoFollowSubscription.dispose();
            }

            overlayController.reset();
            // FINISHED, FINISHED_EARLY and FAILED_END always fall back to NONE. The NONE value
            // re-enters this method and matches neither branch.
            navigationState.accept(NavigationState.NONE);
        }
    }

    private void clearAnimatedLine() {
        if (mapState != MapState.SUCCESS) {
            return;
        }
        GeoJsonSource source = (GeoJsonSource)mapboxStyle.getSource("animated-line-source");
        if (source != null) {
            source.setGeoJson(EMPTY_FEATURES);
        }
    }

    /**
     * Handles each tick of the navigation line animation.
     * Note that {@link #animatedLines} are precomputed in {@link #updateNavigationLevel(int)}.
     * @param tick
     */
    private void updateAnimatedLine(io.reactivex.schedulers.Timed tick) {
        // animatedLines is null whenever no line is on the level in view, and after navigation
        // ends.
        LinkedList<AnimatedLine> lines = animatedLines.get();
        if (lines == null) {
            return;
        }

        List<List<Point>> feed = new LinkedList<>();
        for (AnimatedLine item : lines) {
            // After the last point the trail restarts empty. With 5 points and 100 ms per tick,
            // the dash runs along the line for 0.5 s and then restarts.
            if (item.position == item.points.size()) {
                item.trail.clear();
                item.position = 0;
            }

            // Each tick puts the next point at the front of the trail, so the drawn line grows
            // from its start by one point.
            item.trail.add(0, item.points.get(item.position));
            feed.add(item.trail);
            item.position += 1;
        }

        MultiLineString dots = MultiLineString.fromLngLats(feed);
        GeoJsonSource source = (GeoJsonSource)mapboxStyle.getSource("animated-line-source");
        source.setGeoJson(dots);
    }

    /**
     * Sets the location component's camera mode after the camera was moved to the user location
     * with auto-follow on.
     */
    private void resetLocationMode() {
        if (mapState != MapState.SUCCESS) {
            return;
        }
        // Auto-follow may have been turned off during the 510 ms wait; the mode is then left as
        // setAutoFollowActive set it.
        if (!autoFollow.getValue()) {
            return;
        }

        locationComponent.setCameraMode(CameraMode.TRACKING);
    }

    private io.reactivex.disposables.Disposable autoFollowSubscription;

    /**
     * A tick first restores auto-follow. Only when it is already on does it re-align the camera to
     * the heading, and only if alignUserHeading is set.
     */
    private void onAutoFollowTick(io.reactivex.schedulers.Timed tick) {
        // turn auto-follow back on
        if (!autoFollow.getValue()) {
            autoFollow.accept(true);
            return;
        }

        VenueLocation vl = latestUserLocation.get();
        if (vl != null && alignUserHeading) {
            float heading = getHeading();
            animateCamera(vl, -1, heading, 500);
        }
    }

    private void onAutoFollowTimeout(io.reactivex.schedulers.Timed tick) {
        // turn auto-follow back on
        if (!autoFollow.getValue()) {
            autoFollow.accept(true);
            return;
        }

        VenueLocation vl = latestUserLocation.get();
        if (vl != null && alignUserHeading) {
            float heading = getHeading();
            animateCamera(vl, -1, heading, 500);
        }
    }

    /**
     * Populates the {@link #animatedLines} state with values needed to animate the
     * dashed navigation line.
     * @param currentLevel the current level underneath the camera
     */
    private void updateNavigationLevel(int currentLevel) {
        VenueFeatures navigationGeoJson = this.navigationGeoJson.get();
        if (navigationGeoJson == null) {
            return;
        }

        // The previous animation is stopped before new lines are built. Otherwise two ticking
        // streams would write to the same source.
        if (animationSubscription != null) {
            animationSubscription.dispose();
        }

        final String propertyKey = "level";
        LinkedList<AnimatedLine> targets = new LinkedList<>();
        // Only segments tagged with the given level are animated, so the dashes follow the level
        // filter of the solid line.
        for (Feature feature : navigationGeoJson.primaryFeatures.features()) {
            if (feature.getNumberProperty(propertyKey).intValue() != currentLevel) {
                continue;
            }
            LineString line = (LineString)feature.geometry();
            AnimatedLine item = new AnimatedLine();
            double totalMeters = com.mapbox.turf.TurfMeasurement.length(line, "meters");

            item.points = new ArrayList<>();
            // The loop runs once for each whole meter below the rounded total. A total of 12.4
            // gives 12 samples (pt 0 to 11).
            for (double pt = 0.0; pt < Math.round(totalMeters); pt += 1) {
                item.points.add(com.mapbox.turf.TurfMeasurement.along(line, pt, "meters"));
            }
            // A line shorter than half a meter rounds to 0 and yields no samples, so it is left
            // out of the animation.
            if (item.points.size() == 0) {
                continue;
            }
            item.position = 0;
            item.trail = new ArrayList<>();
            targets.add(item);
        }

        if (targets.size() == 0) {
            animatedLines.set(null);
        } else {
            animatedLines.set(targets);
            animationSubscription = io.reactivex.Observable.interval(100, TimeUnit.MILLISECONDS)
                    .timeInterval()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnDispose(() -> clearAnimatedLine())
                    .subscribe(tick -> updateAnimatedLine(tick));
        }
    }

    /**
     * Moves the camera to the specified location without changing the bearing.
     */
    private void moveCamera(VenueLocation location, double newZoom) {
        // A negative zoom and a NaN rotation keep the current zoom and bearing. A duration of -1
        // uses the default animation.
        animateCamera(location, newZoom, Float.NaN, -1);
    }

    /**
     * Animates the camera to the specified location with an optional zoom factor.
     *
     * @param location a location to be focused
     * @param zoom zoom level, or a negative value to keep the current zoom.
     * @param rotation bearing direction in degree, or {@link Float#NaN} to keep the current bearing
     * @param durationMs animation duration in milliseconds; {@code 0} moves without animation,
     *                   a negative value uses the default animation.
     */
    private void animateCamera(VenueLocation location, double zoom, float rotation,
                               int durationMs) {
        CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
        cameraBuilder.target(location.getLatLng());
        if (zoom >= 0) {
            cameraBuilder.zoom(zoom);
        }
        if (!Float.isNaN(rotation) && !Float.isInfinite(rotation)) {
            cameraBuilder.bearing(rotation);
        }

        // The camera moves 100 ms later, while the spinner selection below happens now, so the
        // level filter can change just before the camera arrives.
        mapView.postDelayed(() -> applyCameraUpdate(durationMs, cameraBuilder), 100);

        // the following code assume that the level spinner has been loaded in order
        // for it to stay up-to-date with the location position
        this.pendingLocation = location;

        // pendingLocation is set before the zone check on purpose. When the target is in another
        // zone, the camera move makes cameraMoveListener change the section, and
        // updateLevelSpinner then selects the pending level there.
        final Section section = sectionInView.getValue();
        if (!section.getZoneCode().equals(location.zone)) {
            // when the location update is for a different zone
            return;
        }

        // compute and update level
        if (levelInView.getValue() != location.level) {
            // The spinner is only touched when the level differs. Setting the selection publishes
            // the level through levelSelectedListener.
            SpinnerAdapter adapter = levelSpinner.getAdapter();
            int count = adapter.getCount();
            for (int pos = 0; pos < count; pos++) {
                Level item = (Level)adapter.getItem(pos);

                // find matching level
                if (item.getZoneCode().equals(location.zone) && location.level == item.getLevel()) {
                    levelSpinner.setSelection(pos);
                    break;
                }
            }
        }
    }

    private void applyCameraUpdate(int durationMs, CameraPosition.Builder cameraBuilder) {
        // A negative duration uses the default camera animation, 0 jumps without animation, and a
        // positive value animates for that many milliseconds.
        if (durationMs < 0) {
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraBuilder.build()));
        } else if (durationMs == 0) {
            mapboxMap.setCameraPosition(cameraBuilder.build());
        } else {
            mapboxMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(cameraBuilder.build()),
                    durationMs);
        }
    }

    /**
     * Shows the user location on the map and updates an ongoing navigation from the current location.
     */
    private void onLocationUpdate(VenueLocation locationUpdate) {
        // Updates before SUCCESS are dropped. onMapSuccess replays the last known location once
        // the map is ready.
        if (mapState != MapState.SUCCESS) {
            return;
        }

        this.latestUserLocation.set(locationUpdate);

        Location compatLocation = new Location("");
        compatLocation.setLatitude(locationUpdate.latitude);
        compatLocation.setLongitude(locationUpdate.longitude);

        // A NaN accuracy is shown as 5 meters.
        if (Float.isNaN(locationUpdate.accuracy)) {
            compatLocation.setAccuracy(5);
        } else {
            compatLocation.setAccuracy(locationUpdate.accuracy);
        }

        locationComponent.forceLocationUpdate(compatLocation);

        // On the first fix the camera is not moved directly. Turning auto-follow on lets
        // setAutoFollowActive animate to the location. BUNDLE_KEY_FOCUS_BLUEDOT_ATSTART set to
        // false leaves the camera where it is.
        if (firstLocation) {
            firstLocation = false;
            locationComponent.setLocationComponentEnabled(true);

            Bundle args = getArguments();
            boolean focusLocationAtStart = true;
            if (args != null) {
                focusLocationAtStart = args.getBoolean(BUNDLE_KEY_FOCUS_BLUEDOT_ATSTART, true);
            }
            if (focusLocationAtStart) {
                if (!autoFollow.getValue()) {
                    autoFollow.accept(true);
                }
            }
        } else if (autoFollow.getValue()) {
            // Only while auto-following does every update move the camera; after a touch the
            // user's panning is left alone.
            moveCamera(locationUpdate, -1);
        } else if (levelInView.getValue() == locationUpdate.level) {
            locationComponent.setLocationComponentEnabled(true);
        } else {
            locationComponent.setLocationComponentEnabled(false);
        }

        // Progress, arrival and rerouting apply only to navigation from the current location. A
        // demonstration always has a non-null navigationOrigin.
        if (navigationState.getValue() != NavigationState.ONGOING || navigationOrigin != null) {
            return;
        }

        final Resources resources = LocaleHelper.getResources(getContext());
        final double renavigateDistance = resources.getInteger(R.integer.cpn_distance_trigger_renavigate_meter);

        // Distance to the end of the route, not along it: see estimateRouteDistance.
        double distance = estimateRouteDistance(
                locationUpdate.longitude, locationUpdate.latitude, locationUpdate.level,
                lastNavigationLocation.longitude, lastNavigationLocation.latitude, lastNavigationLocation.level);

        // updates distance regardless of whether destination is reached
        navigationDistanceLabel.setText(String.valueOf(Math.round(distance)) + "m");

        if (this.navigationMode == 2 && this.navigationCallback != null) {
            this.navigationCallback.onProgress(distance);
        }

        // Arrival ends navigation before any reroute is considered, so a user standing at the
        // destination is never rerouted, and a reroute still being searched is cancelled.
        if (overlayController.hasArrived(distance)) {
            cancelQueuedNavigation();
            navigationState.accept(NavigationState.FINISHED);
            return;
        }

        List<NavigationPath> paths = navigationPaths.get();
        NavigationPath oldStart = paths.get(0);
        boolean regen;
        // A new route is requested when the user is on another level or zone than the route's
        // start, or farther from that start than cpn_distance_trigger_renavigate_meter. With a
        // threshold of 10, a user 12 m from the start triggers RENAVIGATION.
        if (oldStart.level != locationUpdate.level || !oldStart.zone.equals(locationUpdate.zone)) {
            regen = true;
        } else {
            Point oldPt = Point.fromLngLat(oldStart.lnglats[0], oldStart.lnglats[1]);
            Point nowPt = locationUpdate.getTurfPoint();
            regen = com.mapbox.turf.TurfMeasurement.distance(nowPt, oldPt, "meters") > renavigateDistance;
        }

        if (regen) {
            enqueueNavigation(NavigationRequest.RENAVIGATION, null, navigationDestination);
        }
    }

    private double estimateRouteDistance(double currentLong, double currentLat, int currentLevel, double targetLong, double targetLat, int targetLevel) {
        Point current = Point.fromLngLat(currentLong, currentLat);
        Point destination = Point.fromLngLat(targetLong, targetLat);
        // each level of difference counts as 13 meters
        int levelDiff = Math.abs(currentLevel - targetLevel);
        // Each level of difference adds 13 to the measured distance. Points 40 m apart going from
        // level 3 to level 1 give 40 + 2 * 13 = 66.
        return com.mapbox.turf.TurfMeasurement.distance(current, destination, "meters") + levelDiff * 13;
    }

    /**
     * getItem is overridden to read this adapter's own list, the same list getView and
     * getDropDownView use for their labels.
     */
    private class LevelSpinnerAdapter extends ArrayAdapter<Level> {
        private Context context;
        private List<Level> levels;

        /**
         * Initialize
         */
        public LevelSpinnerAdapter(@NonNull Context context, List<Level> levels) {
            super(context, 0, levels);
            this.context = context;
            this.levels = levels;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView,
                                    @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.spinner_dropdown_item, null);
            }

            // Get the data item for this position
            TextView tv = convertView.findViewById(android.R.id.text1);
            tv.setTextColor(defaultTextColor);
            tv.setText(LocaleHelper.getName(getContext(), levels.get(position).getShortName()));
            return convertView;
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater
                        .from(context)
                        .inflate(R.layout.spinner_selected_item, parent, false);
            }

            // Get the data item for this position
            Level level = levels.get(position);
            TextView tv = convertView.findViewById(android.R.id.text1);
            tv.setTextColor(defaultTextColor);
            tv.setText(LocaleHelper.getName(getContext(), level.getShortName()));
            return convertView;
        }

        @Override
        public Level getItem(int position) {
            return this.levels.get(position);
        }
    }

    public interface OnMapInitializationDoneListener {
        void onSuccess();
        void onFailed();
    }

    /**
     * Registers a listener for when the current active section in the viewport changes.
     */
    public interface OnSectionInViewChangeListener {
        void onSectionInViewChange(Section selectedSection);
    }

    /**
     * Registers a listener for when {@link #levelInView} changes due to user interaction or
     * setup code.
     */
    public interface OnLevelChangeListener {
        void onLevelChange(int activeLevel);
    }

    /**
     * Registers a listener for when {@link Poi} is clicked by the user..
     */
    public interface OnPoiClickListener {
        void onPoiClick(Poi poi);
        void onPoiUnclick();
    }

    /**
     * Registers a listener for auto-follow changes.
     */
    public interface OnAutoFollowStateChangeListener {
        /**
         * Fired when location-tracking status has changed.
         * @param active {@code true} if location is currently tied to the camera
         */
        void onAutoFollowChange(boolean active);
    }

    public interface OnMapClickListener {
        /**
         * Fired when the user taps the map.
         * @param location the location that the user clicked on
         * @param targetPoi the POI that the user clicked on the map, or {@code null} if no POI was
         *                  present.
         * @return {@code true} if the click was handled, which skips the default POI selection
         */
        boolean onMapClick(VenueLocation location, Poi targetPoi);
    }

    /**
     * Receives the events of a navigation demonstration started by
     * {@link #demonstrateNavigation(Poi, Poi)}.
     */
    public interface NavigationDemonstrationCallback {
        /**
         * Indicates that the demo navigation starts.
         */
        void onStart();

        /**
         * Indicates that the demo navigation ends.
         */
        void onEnd();
        /**
         * Indicates that the demo navigation fails to produce a desired path result.
         */
        void onFailed();
    }

    /**
     * Receives the events of a navigation started by {@link #navigateFromCurrentLocation(Poi)}.
     */
    public interface NavigationCallback {
        /**
         * A callback indicating that the navigation is accepted by the map.
         */
        void onStart();

        /**
         * A callback indicating that the navigation was ended before arriving.
         */
        void onEnd();

        /**
         * A callback indicating that the navigation failed.
         */
        void onFailed();

        /**
         * A callback during navigation.
         * @param distance estimated distance to target in meters
         */
        void onProgress(double distance);

        /**
         * Callback indicating that user has succesfully arrived at destination.
         */
        void onArrive();
    }

    /**
     * Initiate a demonstration navigation from a POI in this venue to some destination
     * @param destination The destination location to navigate to. <strong>You need to
     *                      set {@link #demonstrationCallback} in order to receive events properly.</strong>
     */
    public void demonstrateNavigation(Poi origin, Poi destination) {
        // Only one navigation can be ongoing. A request made while a previous one is still being
        // computed replaces it in the queue instead of throwing.
        NavigationState state = navigationState.getValue();
        if (state == NavigationState.ONGOING) {
            throw new RuntimeException("You need to cancel ongoing navigation first");
        }
        enqueueNavigation(NavigationRequest.FROM_POI, origin, destination);
    }

    /**
     * Initiate a navigation from the detected current location to some destination
     * @param destination The destination location to navigate to. <strong>You need to
     *                      set {@link #navigationCallback} in order to receive events properly.</strong>
     */
    public void navigateFromCurrentLocation(Poi destination) {
        // Only one navigation can be ongoing. A request made while a previous one is still being
        // computed replaces it in the queue instead of throwing.
        NavigationState state = navigationState.getValue();
        if (state == NavigationState.ONGOING) {
            throw new RuntimeException("You need to cancel ongoing navigation first");
        }
        enqueueNavigation(NavigationRequest.FROM_LOCATION, null, destination);
    }

    /**
     * The path search runs on a background scheduler. The result or error is handled back on the
     * main thread, and always goes through dequeueNavigation first.
     */
    private void requestPoiPath(NavigationRequest req) {
        io.reactivex.Single.fromCallable(() -> fetchPoiToPoiPath(req))
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(list -> onDemonstrationPathReady(req, list), throwable -> onDemonstrationPathError(req, throwable));
    }

    private List fetchPoiToPoiPath(NavigationRequest req) {
        return dataApi.getPoiToPoiPath(req.origin, req.destination);
    }

    private void requestLocationPath(NavigationRequest req) {
        VenueLocation vl = latestUserLocation.get();
        // Without any location fix no search is made. The request is still dequeued so that the
        // queue does not stall.
        if (vl == null) {
            if (dequeueNavigation(req)) {
                return;
            }

            if (req.kind == NavigationRequest.FROM_LOCATION) {
                if (this.navigationCallback != null) {
                    this.navigationCallback.onFailed();
                }
            } else {
                navigationState.accept(NavigationState.FAILED_END);
            }
            return;
        }
        io.reactivex.Single.fromCallable(() -> fetchLocationPath(vl, req))
            .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(list -> onNavigationPathReady(req, list), throwable -> onNavigationPathError(req, throwable));
    }

    /**
     * A new request replaces only the newest pending one, so the queue holds at most the request
     * in flight plus one waiting request. Work starts here only when the queue was empty.
     * Otherwise the request in flight has just been cancelled, and its completion in
     * dequeueNavigation starts the newest request.
     */
    private void enqueueNavigation(int kind, Poi origin, Poi destination) {
        NavigationRequest newRequest = new NavigationRequest();
        newRequest.kind = kind;
        newRequest.origin = origin;
        newRequest.destination = destination;

        synchronized (navigationLock) {
            // if there is an existing navigation session, this will stop it
            final int sz = navigationQueue.size();
            // When one request is pending, pollLast removes the request that is in flight. Its
            // status object is still held by the running path search, which reads the cancelled
            // flag when it finishes.
            if (sz != 0) {
                NavigationRequest oldReq = navigationQueue.pollLast();
                oldReq.status = NavigationRequest.STATUS_CANCELLED;
            }

            navigationQueue.add(newRequest);
            // The path search starts while navigationLock is held. dequeueNavigation takes the
            // same lock again from this thread when there is no user location, which works because
            // Java monitors are reentrant.
            if (sz == 0) {
                if (kind == NavigationRequest.FROM_POI) {
                    requestPoiPath(newRequest);
                } else {
                    requestLocationPath(newRequest);
                }
            }
        }
    }

    /**
     * Removes a finished request from the queue.
     * @return {@code true} if the request had been cancelled and its result must be ignored
     */
    private boolean dequeueNavigation(NavigationRequest dequeueMe) {
        // Every path result, error or missing-location outcome passes through here exactly once.
        // The return value decides whether that outcome reaches the map and the callbacks.
        synchronized (navigationLock) {
            // A cancelled request leaves the queue here, where endNavigation or an arrival left it.
            // Its result is dropped, and the newest queued request is started in its place, because
            // no other code path would start it.
            if (dequeueMe.status == NavigationRequest.STATUS_CANCELLED) {
                navigationQueue.remove(dequeueMe);
                // cancelled: start the newest pending request instead
                if (navigationQueue.size() != 0) {
                    NavigationRequest req = navigationQueue.getLast();
                    if (req.kind == NavigationRequest.FROM_POI) {
                        requestPoiPath(req);
                    } else {
                        requestLocationPath(req);
                    }
                }
                return true;
            }

            // A request that was not cancelled is the head of the queue, so removing the first
            // element takes out exactly the request that just completed.
            navigationQueue.removeFirst();
            return false;
        }
    }

    private void onDemonstrationPathError(NavigationRequest req,
                                          Throwable throwable) {
        Log.e("CustomMapFragment", "Error finding POI to POI path");
        throwable.printStackTrace();
        // A demonstration error reports onFailed but leaves navigationState unchanged, since a
        // demonstration reaches ONGOING only on success.
        if (dequeueNavigation(req)) {
            return;
        }

        if (this.demonstrationCallback != null) {
            this.demonstrationCallback.onFailed();
        }
    }

    private void onNavigationPathError(NavigationRequest req,
                                       Throwable throwable) {
        Log.e("CustomMapFragment", "Error finding location to POI path");
        throwable.printStackTrace();
        if (dequeueNavigation(req)) {
            return;
        }

        // A first request that fails resets the mode and reports onFailed, and the state stays
        // NONE. A failing reroute ends the ongoing navigation as FAILED_END.
        if (req.kind == NavigationRequest.FROM_LOCATION) {
            navigationMode = -1;
            if (this.navigationCallback != null) {
                this.navigationCallback.onFailed();
            }
        } else {
            navigationState.accept(NavigationState.FAILED_END);
        }
    }

    /**
     * Retrieves a fully formed consecutive path from a given real world location until reaching
     * destination.
     * @param origin starting location in the map
     * @param req the original navigation request
     */
    private List fetchLocationPath(VenueLocation origin, NavigationRequest req) {
        return this.dataApi.findPathsFromLocation(origin, req.destination, 10D, true);
    }

    private void onDemonstrationPathReady(NavigationRequest req,
                                          List paths) {
        // A result for a cancelled request is dropped here, and the newest request has already
        // been started.
        if (dequeueNavigation(req)) {
            return;
        }

        if (paths == null) {
            if (this.demonstrationCallback != null) {
                this.demonstrationCallback.onFailed();
            }
            return;
        }

        // The paths must be stored before updateNavigationLine, which reads navigationPaths. The
        // origin and destination must be set before updateNavigationLabels.
        List<NavigationPath> navigationPaths = paths;
        navigationOrigin = req.origin;
        navigationDestination = req.destination;
        this.navigationPaths.set(navigationPaths);
        updateNavigationLine();
        updateNavigationLabels();

        // The end point is the last longitude, latitude pair of the last path.
        NavigationPath navigationStart = navigationPaths.get(0);
        NavigationPath navigationEnd = navigationPaths.get(navigationPaths.size() - 1);
        double distance = estimateRouteDistance(
                navigationStart.lnglats[0], navigationStart.lnglats[1], navigationStart.level,
                navigationEnd.lnglats[navigationEnd.lnglats.length-2], navigationEnd.lnglats[navigationEnd.lnglats.length-1], navigationEnd.level);
        navigationDistanceLabel.setText(String.valueOf(Math.round(distance)) + "m");

        updateNavigationLevel(levelInView.getValue());

        moveCamera(new VenueLocation(
                navigationStart.lnglats[1],
                navigationStart.lnglats[0],
                navigationStart.level,
                navigationStart.zone), -1);

        // The mode is set before ONGOING is published so that onNavigationStateChanged calls the
        // demonstration callback.
        navigationMode = 1;
        navigationState.accept(NavigationState.ONGOING);
        dataApi.reportPathing(req.origin, req.destination);
    }

    private void onNavigationPathReady(NavigationRequest req,
                                       List paths) {
        // A null result means no path was found. A first request reports this to the callback,
        // while a reroute ends the ongoing navigation as FAILED_END.
        if (dequeueNavigation(req)) {
            return;
        }

        if (paths == null) {
            if (req.kind == NavigationRequest.FROM_LOCATION) {
                if (this.navigationCallback != null) {
                    this.navigationCallback.onFailed();
                }
            } else {
                navigationState.accept(NavigationState.FAILED_END);
            }

            return;
        }

        List<NavigationPath> navigationPaths = paths;
        buildNavigationLayers(navigationPaths);

        // Only a first request resets the origin and labels. A reroute keeps the destination and
        // banner of the session it continues.
        if (req.kind == NavigationRequest.FROM_LOCATION) {
            navigationMode = 2;
            navigationOrigin = null;
            navigationDestination = req.destination;
            updateNavigationLabels();
        }

        this.navigationPaths.set(navigationPaths);
        // NO_PATHS is compared by identity; it means the user is already at the destination.
        if (navigationPaths == DataApi.NO_PATHS) {
            navigationState.accept(NavigationState.FINISHED);
            return;
        }

        // display the paths in the map
        updateNavigationLine();

        // The end point is the last longitude, latitude pair of the last path.
        NavigationPath navigationStart = navigationPaths.get(0);
        NavigationPath navigationEnd = navigationPaths.get(navigationPaths.size() - 1);

        this.navigationDistance = estimateRouteDistance(
                navigationStart.lnglats[0], navigationStart.lnglats[1], navigationStart.level,
                navigationEnd.lnglats[navigationEnd.lnglats.length-2], navigationEnd.lnglats[navigationEnd.lnglats.length-1], navigationEnd.level);

        overlayController.refresh();
        if (overlayController.hasArrived(navigationDistance)) {
            navigationState.accept(NavigationState.FINISHED);
        } else {
            NavigationPath navigationLast = navigationPaths.get(navigationPaths.size() - 1);
            navigationDistanceLabel.setText(String.valueOf(Math.round(navigationDistance)) + "m");
            // lnglats ends with a longitude, latitude pair. VenueLocation takes latitude first, so
            // the last two values are passed in reverse order.
            this.lastNavigationLocation = new VenueLocation(
                    navigationLast.lnglats[navigationLast.lnglats.length-1],
                    navigationLast.lnglats[navigationLast.lnglats.length-2],
                    navigationLast.level,
                    navigationLast.zone);

            // A first request turns auto-follow on. When it is already on, the camera is
            // re-aligned to the heading, but only if alignUserHeading is set.
            if (autoFollowDuringNavigation) {
                if (!autoFollow.getValue()) {
                    autoFollow.accept(true);
                } else {
                    VenueLocation vl = latestUserLocation.get();
                    if (vl != null && alignUserHeading) {
                        float heading = getHeading();
                        animateCamera(vl, -1, heading, 500);
                    }
                }
            }

            updateNavigationLevel(levelInView.getValue());

            // A reroute leaves the state, the mode and the auto-follow ticks as they are, and only
            // reports the new distance.
            if (req.kind == NavigationRequest.FROM_LOCATION) {
                navigationMode = 2;
                navigationState.accept(NavigationState.ONGOING);
                if (autoFollowDuringNavigation) {
                    autoFollowSubscription = io.reactivex.Observable.interval(7, TimeUnit.SECONDS)
                            .timeInterval()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe((tick) -> onAutoFollowTimeout(tick));
                } else {
                    autoFollowSubscription = null;
                }

                dataApi.reportPathing(null, req.destination);
            } else {
                // report progress of the recomputed path
                if (this.navigationCallback != null) {
                    this.navigationCallback.onProgress(navigationDistance);
                }
            }
        }
    }

    /**
     * Shows or hides the navigation banner: {@link #navigationTopBand} and {@link #navigationBottomBand}.
     * The banner is only shown if {@link #navigationBannerEnabled} is {@code true}.
     * @param visible
     */
    private void setNavigationPanelVisible(boolean visible) {

        // The end button's click handler exists only while the banner is visible.
        if (visible && this.navigationBannerEnabled) {
                navigationTopBand.setVisibility(View.VISIBLE);
                navigationBottomBand.setVisibility(View.VISIBLE);
                endNavigationButton.setOnClickListener((v) -> {
                    onEndNavigationClicked(v);
                });
        } else {
            navigationTopBand.setVisibility(View.GONE);
            navigationBottomBand.setVisibility(View.GONE);
            endNavigationButton.setOnClickListener(null);
        }


    }

    /**
     * Calls this method to terminate the current ongoing navigation session.
     */
    public void endNavigation() {
        cancelQueuedNavigation();

        // Only an ongoing navigation moves to FINISHED_EARLY. Calling this with nothing ongoing
        // only cancels pending requests.
        if (navigationState.getValue() == NavigationState.ONGOING) {
            navigationState.accept(NavigationState.FINISHED_EARLY);
        }
    }

    /**
     * Every queued request is marked cancelled, so a result still in flight is dropped by
     * dequeueNavigation instead of restarting navigation.
     */
    private void cancelQueuedNavigation() {
        synchronized (navigationLock) {
            for (NavigationRequest req : navigationQueue) {
                req.status = NavigationRequest.STATUS_CANCELLED;
            }
        }
    }

    private void onEndNavigationClicked(View v) {
        endNavigation();
    }

    /**
     * Retrieves information about the ongoing navigation started by
     * {@link #navigateFromCurrentLocation(Poi)}.
     * @return information about the current navigation; {@code null} if no such navigation is ongoing.
     */
    public NavigationInfo getOngoingNavigationFromCurrentLocationInfo() {
        // Mode 2 is set only by a path result from the current location. Resetting to -1 in
        // onNavigationStateChanged makes this return null after the navigation ends.
        if (navigationMode != 2) {
            return null;
        }
        NavigationInfo navigationInfo = new NavigationInfo();
        navigationInfo.latestUserLocation = latestUserLocation.get();
        navigationInfo.destination = navigationDestination;
        VenueLocation vl = navigationInfo.latestUserLocation;
        VenueLocation until = lastNavigationLocation;
        navigationInfo.distanceToDestination = estimateRouteDistance(
                vl.longitude, vl.latitude, vl.level,
                until.longitude, until.latitude, until.level);
        navigationInfo.navigationPaths = navigationPaths.get();
        return navigationInfo;
    }

    /**
     * Retrieves information about the ongoing navigation started by
     * {@link #demonstrateNavigation(Poi, Poi)}.
     * @return information about the current navigation; {@code null} if no such navigation is ongoing.
     */
    public NavigationInfo getOngoingNavigationDemonstrationInfo() {
        if (navigationMode != 1) {
            return null;
        }

        NavigationInfo navigationInfo = new NavigationInfo();
        navigationInfo.origin = navigationOrigin;
        navigationInfo.destination = navigationDestination;
        List<NavigationPath> navigationPaths = this.navigationPaths.get();
        navigationInfo.navigationPaths = navigationPaths;
        NavigationPath navigationStart = navigationPaths.get(0);
        NavigationPath navigationEnd = navigationPaths.get(navigationPaths.size() - 1);
        navigationInfo.distanceToDestination = estimateRouteDistance(
                navigationStart.lnglats[0], navigationStart.lnglats[1], navigationStart.level,
                navigationEnd.lnglats[navigationEnd.lnglats.length-2], navigationEnd.lnglats[navigationEnd.lnglats.length-1], navigationEnd.level);
        return navigationInfo;
    }

    /**
     * Generates the line features and the level change instructions of the navigation paths.
     */
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    private VenueFeatures buildNavigationLayers(List navigationPaths) {
        Context context = getContext();
        Resources resources = LocaleHelper.getResources(context);
        boolean upDownInstructionText = resources.getBoolean(R.bool.cpn_use_updown_navigation_instruction_text);

        Map<String, VenueLocation> locations = new HashMap<>();
        LinkedList<Feature> navigation = new LinkedList<>();
        LinkedList<Feature> plotDirections = new LinkedList<>();
        NavigationPath previousPath = null;
        List<Point> previousPoints = null;
        // Consecutive paths on the same level become one line, and each level change adds an
        // instruction point. For paths on levels 1, 1, 2 the result is two lines (levels 1 and 2)
        // and one instruction on level 1.
        for (Object obj : navigationPaths) {
            NavigationPath current = (NavigationPath)obj;
            List<Point> points = new ArrayList<>();
            // lnglats is a flat list of longitude, latitude pairs, so the step is 2.
            for (int i = 0; i < current.lnglats.length; i += 2) {
                Point p = Point.fromLngLat(current.lnglats[i], current.lnglats[i+1]);
                points.add(p);
            }

            // Only the first path seen for each zone and level records its starting location.
            String serialKey = current.zone + "|" + current.level;
            if (!locations.containsKey(serialKey)) {
                locations.put(serialKey, new VenueLocation(current.lnglats[1], current.lnglats[0], current.level, current.zone));
            }
            // Only the level is compared, so a change of zone on the same level is merged into one
            // line.
            if (previousPath == null) {
                Feature f = Feature.fromGeometry(LineString.fromLngLats(points));
                f.addNumberProperty("level", current.level);
                navigation.add(f);
                previousPoints = points;
            } else if (previousPath.level == current.level) {
                // tie the last segments
                List<Point> modified = new ArrayList<>();
                // previousPoints holds everything drawn on this level since the last change, so
                // removing the last feature and appending the merged line keeps one feature per
                // run.
                modified.addAll(previousPoints);
                modified.addAll(points);
                Feature f = Feature.fromGeometry(LineString.fromLngLats(modified));
                f.addNumberProperty("level", current.level);
                navigation.removeLast();
                navigation.add(f);
                previousPoints = modified;
            } else {
                // the path changes level
                Feature f = Feature.fromGeometry(LineString.fromLngLats(points));
                f.addNumberProperty("level", current.level);
                navigation.add(f);

                // add the level change instruction at the end of the previous level
                Feature infobox = Feature.fromGeometry(previousPoints.get(previousPoints.size() - 1));
                infobox.addNumberProperty("level", previousPath.level);
                Level before = levelsByZoneAndNumber.get(previousPath.zone).get(previousPath.level);
                Level after = levelsByZoneAndNumber.get(current.zone).get(current.level);
                String directionText = "";
                // cpn_use_updown_navigation_instruction_text chooses "up to" or "down to", by
                // comparing level numbers, instead of the neutral "go to".
                if (upDownInstructionText) {
                    if (after.getLevel() > before.getLevel()) {
                        directionText += resources.getString(R.string.cpn_up_to);
                    } else {
                        directionText += resources.getString(R.string.cpn_down_to);
                    }
                } else {
                    directionText += resources.getString(R.string.cpn_go_to);
                }
                directionText += LocaleHelper.getName(getContext(), after.getName());
                infobox.addStringProperty("text", directionText);
                plotDirections.add(infobox);
                previousPoints = points;
            }
            previousPath = current;
        }

        return new VenueFeatures(
                FeatureCollection.fromFeatures(navigation),
                FeatureCollection.fromFeatures(plotDirections),
                locations
        );
    }

    /**
     * Updates the navigation line and the level change instructions on the map
     */
    private void updateNavigationLine() {
        // This rebuilds from navigationPaths, which must already hold the current route. The text
        // is localized, so a language change calls this again.
        VenueFeatures venueFeatures = buildNavigationLayers(navigationPaths.get());
        this.navigationGeoJson.set(venueFeatures);
        GeoJsonSource source = (GeoJsonSource)mapboxStyle.getSource("nav-line-source");
        source.setGeoJson(venueFeatures.primaryFeatures);
        GeoJsonSource instructionSource = (GeoJsonSource)mapboxStyle.getSource("navigation-instruction-source");
        instructionSource.setGeoJson(venueFeatures.secondaryFeatures);
    }

    /**
     * Update the labels in the AR and navigation banner
     */
    private void updateNavigationLabels() {
        Context context = getContext().getApplicationContext();
        Resources resources = LocaleHelper.getResources(getContext());
        navigationFromLabel.setText(resources.getText(R.string.cpn_navigation_origin_label));
        navigationToLabel.setText(resources.getText(R.string.cpn_navigation_destination_label));
        // A null origin means the route starts at the user's current location.
        if (navigationOrigin == null) {
            navigationOriginName.setText(resources.getString(R.string.cpn_my_current_location));
            navigationOriginAddress.setText("");
        } else {
            navigationOriginName.setText(LocaleHelper.getName(context, navigationOrigin.getName()));
            navigationOriginAddress.setText(LocaleHelper.getName(context, navigationOrigin.getDisplayAddress()));
        }
        navigationDestinationName.setText(LocaleHelper.getName(context, navigationDestination.getName()));
        navigationDestinationAddress.setText(LocaleHelper.getName(context, navigationDestination.getDisplayAddress()));
        endNavigationButton.setText(resources.getString(R.string.cpn_end_navigation));
        overlayController.refresh();
    }

    /**
     * Fired when the dialog that shows message about arrival to destination is being shown.
     * Tints the positive button.
     */
    private void tintArrivedDialogButton(AlertDialog dialog, DialogInterface dlg) {
        // The tint is applied from the show listener, once the dialog and its button exist.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(defaultTextColor);
    }

    /**
     * Generates and renders a dialog box that indicates to the user that they have reached
     * their destination.
     */
    private void showArrivedDialog(Poi poi) {
        Resources resources = LocaleHelper.getResources(getContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.CpnAppCompatAlertDialogStyle);
        Context context = getContext();
        String name = LocaleHelper.getName(context, poi.getName());
        builder.setMessage(String.format("%s %s", resources.getString(R.string.cpn_destination_reached_popup_message), name));
        builder.setPositiveButton(resources.getText(R.string.cpn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dlg -> tintArrivedDialogButton(dialog, dlg));
        dialog.show();
    }

    /**
     * Posts {@link #showArrivedDialog(Poi)} to the map view.
     * @param poi
     */
    private void scheduleArrivedDialog(Poi poi) {
        // The dialog is posted, so it opens after the navigation cleanup that scheduled it has
        // finished.
        mapView.post(() -> showArrivedDialog(poi));
    }
}
