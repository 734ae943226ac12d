/*
 * Tests the venue map fragment against the running venue server. Before each test, openMap starts
 * the server, initializes the SDK in Manual mock location mode, commits a CustomMapFragment into a
 * plain activity, and waits both for its initialization listener and for the MapboxMap whose Style
 * the tests read. Listener callbacks go into events as strings and distances into progress, each
 * in arrival order. Tests poll them through waitUntil, which alternates looper time with real
 * sleeps so background sync and path search can finish. moveTo, startNavigation and tap drive the
 * fragment, and each test reads back sources, layer filters, views and the camera.
 */
package com.galvetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.PointF;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.model.VenueLocation;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.turf.TurfMeasurement;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import venueserver.VenueServer;

/**
 * The venue map: CustomMapFragment in a plain AppCompatActivity on the Mapbox
 * stand-in, with the SDK set up as the app does it against the venue server stand-in serving the
 * made-up venue, in Manual mock location mode. What the stand-in map holds is read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomMapFragmentTest {
    /**
     * Coordinates are longitude, latitude; the N_ points are where route lines are expected to
     * start or end, and G03 is a place to stand for the blue dot.
     */
    private static final Point N_G01 = Point.fromLngLat(114.1700583, 22.3002158);
    /**
     * N_G02 lies 0.0001167 degrees of longitude east of N_G01 on the same latitude; at about
     * 103,000 m per degree here that is 12 m.
     */
    private static final Point N_G02 = Point.fromLngLat(114.170175, 22.3002158);
    private static final Point N_GS1 = Point.fromLngLat(114.1702624, 22.3001439);
    /**
     * N_GS1 to N_GL1 is also 0.0001167 degrees, 12 m, and N_GL1 to N_GT1 is 0.0001458 degrees, 15
     * m.
     */
    private static final Point N_GL1 = Point.fromLngLat(114.1703791, 22.3001439);
    private static final Point N_GT1 = Point.fromLngLat(114.1705249, 22.3001439);
    private static final Point G03 = Point.fromLngLat(114.1702916, 22.3002878);

    /**
     * Callback outcomes as strings, such as "success", "level 1", "click G02" and "arrive", in
     * arrival order; CopyOnWriteArrayList lets callbacks append while waitUntil lambdas read.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each onProgress distance; moveTo compares the size before and after to tell that a new one
     * arrived.
     */
    private final List<Double> progress = new CopyOnWriteArrayList<>();
    private Application app;
    private VenueServer server;
    private DataApi data;
    private LocationEngine engine;
    private CustomMapFragment fragment;
    private MapboxMap map;
    private Style style;

    @Before
    public void openMap() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Port 0 is passed, and the base URL is built from getPort().
        server = VenueServer.start(0, new File("stubs/venue-server/data"));
        SDK sdk = SDK.initialize(app, new SDKConfig.Builder()
                .withBaseHostUrl("http://127.0.0.1:" + server.getPort() + "/")
                .withVenueCode(app.getString(R.string.venue_code))
                .withCredentials(app.getString(R.string.username), app.getString(R.string.password),
                        app.getString(R.string.client_id), app.getString(R.string.client_secret))
                .withMockLocationMode(SDKConfig.MockLocationMode.Manual)
                .build());
        data = sdk.getDataApi();
        engine = sdk.getLocationEngine();

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new CustomMapFragment();
        fragment.setOnMapInitializationDoneListener(new CustomMapFragment.OnMapInitializationDoneListener() {
            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onFailed() {
                events.add("failed");
            }
        });
        // Registered before the commit, so the level reports made during the first load are
        // caught.
        fragment.setOnLevelChangeListener(level -> events.add("level " + level));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Either outcome ends the wait, so a failed load shows up in events rather than as a
        // timeout here.
        waitUntil(() -> events.contains("success") || events.contains("failed"));
        AtomicReference<MapboxMap> ready = new AtomicReference<>();
        // The initialization listener hands over no MapboxMap, so it is fetched again from the
        // MapView.
        view(MapView.class, R.id.mapView).getMapAsync(ready::set);
        waitUntil(() -> ready.get() != null);
        map = ready.get();
        style = fragment.getMapStyle();
    }

    @After
    public void stop() {
        // The location engine is stopped first, then the server.
        engine.stopImmediately();
        server.stop();
    }

    @Test
    public void mapLoadsTheVenueSourceWithLayersFilteredToTheDefaultLevel() {
        // The new spinner shows its top entry (1/F) until the default level is picked.
        assertEquals(Arrays.asList("level 1", "level 0", "success"), events);
        // querySourceFeatures(null) applies no filter, so 15 counts every feature the venue source
        // holds.
        assertEquals(15, ((GeoJsonSource) style.getSource("origin-geojson-source")).querySourceFeatures(null).size());
        List<String> layers = new ArrayList<>();
        for (Layer layer : style.getLayers()) {
            layers.add(layer.getId());
        }
        // Expected ids in the style's order, with the walkway layer first.
        assertEquals(Arrays.asList("walkway-layer", "nav-line-layer", "animated-line-layer", "full-layer",
                "poi-clickable-layer", "markers-style-layer", "navigation-instruction-layer"), layers);
        // codes() sorts, so only which level-0 rooms pass is checked, not their order.
        assertEquals(Arrays.asList("G01", "G02", "G03", "G04", "GL1", "GS1", "GT1"), codes("full-layer"));
        assertEquals(1, features("walkway-layer").size());
        assertEquals(8, features("poi-clickable-layer").size());
        // The printed filter expression shows level 0 in view.
        assertEquals("[==, [get, level], 0]", style.getLayer("nav-line-layer").getFilter().toString());

        Spinner spinner = view(Spinner.class, R.id.spinnerLevel);
        assertEquals(2, spinner.getAdapter().getCount());
        // The selected entry reads G/F and setSelection(0) later picks 1/F, so G/F is the second
        // of the two entries.
        assertEquals("G/F", ((TextView) spinner.getSelectedView().findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Demo Mall", view(TextView.class, R.id.txtZone).getText().toString());
        assertEquals("MAIN", fragment.getSectionInView().getZoneCode());
        // The camera starts on the centre of the venue's box at the initial zoom.
        assertEquals(22.30017985, map.getCameraPosition().target.getLatitude(), 1e-7);
        assertEquals(114.1702916, map.getCameraPosition().target.getLongitude(), 1e-7);
        // Zoom is compared exactly, with a delta of 0.
        assertEquals(18, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void pickingTheOtherFloorRefiltersTheLayers() {
        events.clear();
        // Entry 0 is the top entry, 1/F; the wait ends on the "level 1" report.
        view(Spinner.class, R.id.spinnerLevel).setSelection(0);
        waitUntil(() -> events.contains("level 1"));

        assertEquals(1, (int) fragment.getLevelInView());
        assertEquals(Arrays.asList("F01", "F02", "F03", "FL1", "FS1", "FT1"), codes("full-layer"));
        // The walkway layer's remaining feature is on level 1.
        assertEquals(1, features("walkway-layer").get(0).getNumberProperty("level").intValue());
        // These three layers share one filter form, now for level 1.
        for (String id : new String[] {"poi-clickable-layer", "nav-line-layer", "navigation-instruction-layer"}) {
            assertEquals("[==, [get, level], 1]", style.getLayer(id).getFilter().toString());
        }
    }

    @Test
    public void levelFiltersSplitWalkwaysFromRoomsOnTheLevelInView() {
        // The filters are evaluated on features made by room(), so no source data is involved.
        Expression walkways = style.getLayer("walkway-layer").getFilter();
        Expression rooms = style.getLayer("full-layer").getFilter();
        // These categories pass the walkway filter and fail the room filter on the level in view.
        for (String category : new String[] {"walkway", "footbridge", "opentobelow"}) {
            assertEquals(true, walkways.evaluate(room(0, category, 0)));
            assertEquals(false, rooms.evaluate(room(0, category, 0)));
        }
        // A room under a path is drawn with the walkways.
        assertEquals(true, walkways.evaluate(room(0, "shopping", 1)));
        // below_path 1 moves a shopping room from the rooms to the walkways; with 0 it is a room
        // again, but only on level 0 while level 0 is in view.
        assertEquals(false, rooms.evaluate(room(0, "shopping", 1)));
        assertEquals(true, rooms.evaluate(room(0, "shopping", 0)));
        // A level-1 feature passes neither filter while G/F is in view.
        assertEquals(false, rooms.evaluate(room(1, "shopping", 0)));
        assertEquals(false, walkways.evaluate(room(1, "walkway", 0)));
    }

    @Test
    public void tapOnPoiPolygonSelectsItAndTapOnTheWalkwayClearsIt() {
        fragment.setOnPoiClickListener(new CustomMapFragment.OnPoiClickListener() {
            @Override
            public void onPoiClick(Poi poi) {
                events.add("click " + poi.getCode());
            }

            @Override
            public void onPoiUnclick() {
                events.add("unclick");
            }
        });
        // Inside the G02 polygon, off its centre.
        tap(new LatLng(22.30025, 114.1701400));
        // The tap is inside the polygon but off its centre; the marker and the camera go to G02's
        // own latitude and longitude, which the 1e-9 tolerances tell apart from the tap point.
        waitUntil(() -> events.contains("click G02"));

        assertEquals("G02", fragment.getClickedPoi().getCode());
        Point marker = (Point) markers().get(0).geometry();
        Poi g02 = data.getPoiByCode("G02");
        assertEquals(g02.getLatitude(), marker.latitude(), 1e-9);
        assertEquals(g02.getLongitude(), marker.longitude(), 1e-9);
        // The camera animates, so the test waits for zoom 19 exactly before reading its target.
        waitUntil(() -> map.getCameraPosition().zoom == 19);
        assertEquals(g02.getLatitude(), map.getCameraPosition().target.getLatitude(), 1e-9);

        // The second tap lands on the walkway and clears the selection; the marker source's first
        // feature then becomes a LineString.
        tap(new LatLng(22.30018, 114.1704));
        waitUntil(() -> events.contains("unclick"));
        assertNull(fragment.getClickedPoi());
        assertTrue(markers().get(0).geometry() instanceof LineString);
    }

    @Test
    public void demonstrationBetweenLevelsDrawsTheRouteOfTheLevelInViewUntilEnded() throws Exception {
        fragment.setNavigationDemonstrationCallback(new CustomMapFragment.NavigationDemonstrationCallback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onEnd() {
                events.add("end");
            }

            @Override
            public void onFailed() {
                events.add("failed");
            }
        });
        // G01 to F01 spans two levels.
        fragment.demonstrateNavigation(data.getPoiByCode("G01"), data.getPoiByCode("F01"));
        waitUntil(() -> events.contains("start"));

        GeoJsonSource line = (GeoJsonSource) style.getSource("nav-line-source");
        // The line source holds two features, while the layer's level filter shows one: the
        // level-0 part from N_G01 to the stairs at N_GS1.
        assertEquals(2, line.querySourceFeatures(null).size());
        List<Feature> shown = features("nav-line-layer");
        assertEquals(1, shown.size());
        List<Point> route = ((LineString) shown.get(0).geometry()).coordinates();
        assertEquals(N_G01, route.get(0));
        assertEquals(N_GS1, route.get(route.size() - 1));
        Feature instruction = features("navigation-instruction-layer").get(0);
        // The instruction point sits at the end of the line, where the level changes.
        assertEquals("Up to First Floor", instruction.getStringProperty("text"));
        assertEquals(N_GS1, instruction.geometry());
        // The dashes run from the start of the level-0 line only.
        GeoJsonSource dashes = (GeoJsonSource) style.getSource("animated-line-source");
        // The dash source changes over time, so the test waits for a MultiLineString: one trail,
        // whose last point is N_G01.
        waitUntil(() -> dashes.querySourceFeatures(null).get(0).geometry() instanceof MultiLineString);
        List<List<Point>> trails = ((MultiLineString) dashes.querySourceFeatures(null).get(0).geometry()).coordinates();
        assertEquals(1, trails.size());
        assertEquals(N_G01, trails.get(0).get(trails.get(0).size() - 1));

        assertEquals(View.VISIBLE, fragment.navigationTopBand.getVisibility());
        assertEquals("Urban Threads", view(TextView.class, R.id.txtNavigationOriginName).getText().toString());
        // Origin and destination names come from the G01 and F01 POI data.
        assertEquals("Book Nook", view(TextView.class, R.id.txtNavigationTxtDestinationName).getText().toString());
        // Same spot one level up: 13 m.
        assertEquals("13m", view(TextView.class, R.id.txtNavDistanceToDestination).getText().toString());

        fragment.endNavigation();
        waitUntil(() -> events.contains("end"));
        // pointCount of 0 means the source has no features left.
        assertEquals(0, pointCount(line));
        assertEquals(0, pointCount((GeoJsonSource) style.getSource("navigation-instruction-source")));
        assertEquals(View.GONE, fragment.navigationTopBand.getVisibility());
        assertNull(fragment.getOngoingNavigationDemonstrationInfo());

        // Ended while its path is still searched: the search ends and is not started again.
        fragment.demonstrateNavigation(data.getPoiByCode("G01"), data.getPoiByCode("F01"));
        // endNavigation comes straight after demonstrateNavigation, before the path search
        // returns; after 500 ms the private navigationQueue, read by reflection, is empty.
        fragment.endNavigation();
        idle(500);
        assertEquals(0, ((List<?>) field("navigationQueue")).size());
    }

    @Test
    public void navigationFromCurrentLocationReportsProgressReroutesAndArrives() {
        // Stands at N_G01 and starts a route to the toilets, GT1.
        startNavigation(N_G01, "GT1");
        assertEquals("My current location", view(TextView.class, R.id.txtNavigationOriginName).getText().toString());
        List<NavigationPath> first = fragment.getOngoingNavigationFromCurrentLocationInfo().navigationPaths;
        // On 1/F, where the route has no line, no dashes stay; back on G/F they run again.
        GeoJsonSource dashes = (GeoJsonSource) style.getSource("animated-line-source");
        // Waits for dashes on G/F before switching levels.
        waitUntil(() -> pointCount(dashes) > 0);
        view(Spinner.class, R.id.spinnerLevel).setSelection(0);
        waitUntil(() -> events.contains("level 1"));
        // 300 ms more lets any dash update run before checking that 1/F shows none.
        idle(300);
        assertEquals(0, pointCount(dashes));
        view(Spinner.class, R.id.spinnerLevel).setSelection(1);
        waitUntil(() -> pointCount(dashes) > 0);

        // corner has G01's longitude on the corridor latitude 22.3001799.
        Point corner = Point.fromLngLat(114.1700583, 22.3001799);
        moveTo(corner, 0);
        // The reported progress is exactly the straight-line distance from the location to N_GT1,
        // and the band shows it rounded to whole metres followed by "m".
        assertEquals(TurfMeasurement.distance(corner, N_GT1, "meters"), last(progress), 1e-9);
        assertEquals(Math.round(last(progress)) + "m", view(TextView.class, R.id.txtNavDistanceToDestination).getText().toString());

        // 12 m from where the route starts: a new route from the nearest node.
        moveTo(N_G02, 0);
        // Standing on N_G02, 12 m from the start, triggers a reroute; the paths list is compared
        // by reference.
        waitUntil(() -> fragment.getOngoingNavigationFromCurrentLocationInfo().navigationPaths != first);
        // The new line starts at N_G02 itself.
        assertEquals(N_G02, ((LineString) features("nav-line-layer").get(0).geometry()).coordinates().get(0));

        moveTo(N_GT1, 0);
        // Standing on N_GT1 arrives; the dialog appears afterwards, so the test waits for it
        // separately.
        waitUntil(() -> events.contains("arrive"));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("You have arrived at Toilets",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Arrival ends the navigation: no info remains and the line source is empty.
        assertNull(fragment.getOngoingNavigationFromCurrentLocationInfo());
        assertEquals(0, pointCount((GeoJsonSource) style.getSource("nav-line-source")));
    }

    @Test
    public void rerouteBeyondTenMetresFromTheStartAndArrivalWithinFive() {
        // The lift is 15 m west of the toilets, the stairs 12 m west of the lift.
        startNavigation(N_GL1, "GT1");
        // Kept by reference, so assertSame below shows that no reroute happened at 9 m.
        List<NavigationPath> first = fragment.getOngoingNavigationFromCurrentLocationInfo().navigationPaths;
        moveTo(TurfMeasurement.destination(N_GL1, 9, -90, "meters"), 0);
        idle(300);
        assertSame(first, fragment.getOngoingNavigationFromCurrentLocationInfo().navigationPaths);
        // 11 m west of the lift is 1 m east of the stairs, which lie 12 m west, so the reroute
        // starts at N_GS1.
        moveTo(TurfMeasurement.destination(N_GL1, 11, -90, "meters"), 0);
        waitUntil(() -> fragment.getOngoingNavigationFromCurrentLocationInfo().navigationPaths != first);
        assertEquals(N_GS1, ((LineString) features("nav-line-layer").get(0).geometry()).coordinates().get(0));
        // startNavigation clears events, so the "start" of this run cannot end the next run's
        // wait.
        fragment.endNavigation();
        waitUntil(() -> events.contains("end"));

        startNavigation(N_GL1, "GT1");
        // Measured from N_GT1, 5.2 m out reports progress 5.2 with no arrival, while 4.8 m out
        // arrives, so the limit lies between the two.
        moveTo(TurfMeasurement.destination(N_GT1, 5.2, -90, "meters"), 0);
        assertEquals(5.2, last(progress), 1e-6);
        idle(300);
        assertFalse(events.contains("arrive"));
        moveTo(TurfMeasurement.destination(N_GT1, 4.8, -90, "meters"), 0);
        waitUntil(() -> events.contains("arrive"));

        // Arriving while a reroute is still searched (held on a test scheduler): its route is not
        // drawn after the arrival.
        startNavigation(N_GL1, "GT1");
        // Schedulers.computation() now returns this TestScheduler, whose queued work runs only on
        // triggerActions; the finally block resets the handler so later code gets the normal
        // scheduler.
        TestScheduler search = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> search);
        try {
            Point away = TurfMeasurement.destination(N_GL1, 11, -90, "meters");
            // These locations go straight to the engine, without moveTo's waits: the first, 11 m
            // from the start, holds a reroute on the test scheduler, and the second arrives.
            engine.injectMockLocation(new VenueLocation(away.latitude(), away.longitude(), 0, "MAIN"));
            engine.injectMockLocation(new VenueLocation(N_GT1.latitude(), N_GT1.longitude(), 0, "MAIN"));
            waitUntil(() -> events.contains("arrive"));
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
        // The held search is released only after arrival, and its result leaves the line source
        // empty.
        search.triggerActions();
        idle(300);
        assertEquals(0, pointCount((GeoJsonSource) style.getSource("nav-line-source")));
    }

    @Test
    public void blueDotShowsOnTheLevelOfTheLocationOnly() {
        LocationComponent dot = map.getLocationComponent();
        // There is no location yet, so the dot is off.
        assertFalse(dot.isLocationComponentEnabled());
        moveTo(G03, 0);
        assertTrue(dot.isLocationComponentEnabled());
        assertEquals(22.3002878, dot.getLastKnownLocation().getLatitude(), 1e-9);
        // The location carries 5 m accuracy, although moveTo passes none.
        assertEquals(5, dot.getLastKnownLocation().getAccuracy(), 0);
        // Auto-follow brings the camera onto the first location.
        waitUntil(() -> Math.abs(map.getCameraPosition().target.getLongitude() - 114.1702916) < 1e-9);

        events.clear();
        view(Spinner.class, R.id.spinnerLevel).setSelection(0);
        waitUntil(() -> events.contains("level 1"));
        assertFalse(dot.isLocationComponentEnabled());
        // Viewing 1/F while the location is on level 0 hides the dot and turns auto-follow off.
        assertFalse(fragment.getAutoFollowState());
        moveTo(N_G02, 0);
        // A new level-0 location keeps the dot hidden, and a level-1 location shows it.
        assertFalse(dot.isLocationComponentEnabled());
        moveTo(N_G02, 1);
        assertTrue(dot.isLocationComponentEnabled());
    }

    /** Stands at the point, then starts navigating to the POI and waits until it is ongoing. */
    private void startNavigation(Point from, String destination) {
        // Each call replaces the earlier callback; onProgress feeds progress, and the other
        // callbacks add to events.
        fragment.setNavigationFromCurrentLocationCallback(new CustomMapFragment.NavigationCallback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onEnd() {
                events.add("end");
            }

            @Override
            public void onFailed() {
                events.add("failed");
            }

            @Override
            public void onProgress(double distance) {
                progress.add(distance);
            }

            @Override
            public void onArrive() {
                events.add("arrive");
            }
        });
        // Cleared so that a "start" from an earlier run cannot end the wait below.
        events.clear();
        // The location is shown on the map before navigateFromCurrentLocation reads it.
        moveTo(from, 0);
        fragment.navigateFromCurrentLocation(data.getPoiByCode(destination));
        waitUntil(() -> events.contains("start"));
        assertEquals(View.VISIBLE, fragment.navigationTopBand.getVisibility());
    }

    /** A Manual mock location, handed on once the map has shown it. */
    private void moveTo(Point at, int level) {
        // shown is compared by reference, so the wait ends once the location component holds a
        // different Location object; while navigating, the test also waits for a new progress
        // entry, so last(progress) belongs to this location.
        int before = progress.size();
        Location shown = map.getLocationComponent().getLastKnownLocation();
        engine.injectMockLocation(new VenueLocation(at.latitude(), at.longitude(), level, "MAIN"));
        waitUntil(() -> map.getLocationComponent().getLastKnownLocation() != shown);
        if (fragment.isNavigationOngoing()) {
            waitUntil(() -> progress.size() > before);
        }
    }

    private void tap(LatLng at) {
        MapView mapView = view(MapView.class, R.id.mapView);
        // The projection turns the LatLng into screen pixels; down and up are sent 50 ms apart at
        // the same pixel, with meta state 0.
        PointF point = map.getProjection().toScreenLocation(at);
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    private Object field(String name) throws Exception {
        // Reads a private field of CustomMapFragment by reflection.
        Field field = CustomMapFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(fragment);
    }

    private <V extends View> V view(Class<V> type, int id) {
        // Looks the view up in the fragment's view; a wrong type makes cast throw
        // ClassCastException.
        return type.cast(fragment.getView().findViewById(id));
    }

    /** The features of the layer's source that its filter lets through. */
    private List<Feature> features(String layerId) {
        // Queries the layer's own source with the layer's filter, so features the level filter
        // hides are left out.
        Layer layer = style.getLayer(layerId);
        return ((GeoJsonSource) style.getSource(layer.getSourceId())).querySourceFeatures(layer.getFilter());
    }

    private List<String> codes(String layerId) {
        List<String> codes = new ArrayList<>();
        for (Feature feature : features(layerId)) {
            // Each room feature carries its POI as a JSON object under "poi", and its code is
            // taken from there.
            codes.add(feature.getProperty("poi").getAsJsonObject().get("code").getAsString());
        }
        // Sorted so the comparison ignores query order.
        Collections.sort(codes);
        return codes;
    }

    private List<Feature> markers() {
        return ((GeoJsonSource) style.getSource("markers-source")).querySourceFeatures(null);
    }

    private static int pointCount(GeoJsonSource source) {
        int count = 0;
        for (Feature feature : source.querySourceFeatures(null)) {
            // A LineString counts its coordinates and any other geometry counts 1; an empty source
            // gives 0, which the tests read as nothing drawn.
            count += feature.geometry() instanceof LineString ? ((LineString) feature.geometry()).coordinates().size() : 1;
        }
        return count;
    }

    private static Feature room(int level, String category, int belowPath) {
        // Only the properties the level filters read are set, on a point geometry.
        Feature feature = Feature.fromGeometry(Point.fromLngLat(114.17, 22.3));
        feature.addNumberProperty("level", level);
        feature.addStringProperty("category", category);
        feature.addNumberProperty("below_path", belowPath);
        return feature;
    }

    private static double last(List<Double> values) {
        // Throws IndexOutOfBoundsException when no progress has arrived.
        return values.get(values.size() - 1);
    }

    private static void idle(long millis) {
        // Bounded by real time: each pass advances the looper 20 ms and also sleeps 20 ms, so the
        // looper moves at most about millis in total, often less.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper, giving the background work (sync, path search) real time too. */
    private static void waitUntil(BooleanSupplier condition) {
        // 600 passes of 20 ms looper time plus a 20 ms sleep give at least 12 s; the condition is
        // checked after each advance, and fail reports "timed out".
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
