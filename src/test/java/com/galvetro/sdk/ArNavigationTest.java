/*
 * Tests AR navigation end to end, and separately the rules it relies on. openMap starts the venue
 * server, initializes the SDK with Manual mock locations and waits for a CustomMapFragment in a
 * plain activity. navigate then injects a start location and begins a route, and openAr or
 * startGuidance sends an upright, north-facing rotation and a location, then runs the looper until
 * guidance can start. Results are read from the ARCore session's anchors and from the instruction
 * texts in the Sceneform scene. The remaining tests call the private updateSegments by reflection
 * on synthetic paths, and drive ArElevationMonitor and PressureTracker directly, without a map.
 */
package com.galvetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvetro.sdk.ArNavigationFragment.Maneuver;
import com.galvetro.sdk.ArNavigationFragment.NavigationInstruction;
import com.galvetro.sdk.ArNavigationFragment.PathSegment;
import com.galvetro.sdk.data.model.VenueLocation;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfMeasurement;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import venueserver.VenueServer;

/**
 * AR navigation on the ARCore/Sceneform stand-in, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArNavigationTest {
    /**
     * Origin of the synthetic paths that the segment tests build with move().
     */
    private static final Point A = Point.fromLngLat(114.17, 22.3);

    // The route node of shop G01 on the ground floor; its corridor runs east at lat 22.3001799.
    private static final VenueLocation AT_G01 = new VenueLocation(22.3002158, 114.1700583, 0, "MAIN");

    /**
     * Set by openMap; tests that never call it leave server null, which tearDown checks.
     */
    private Application app;
    private VenueServer server;
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private CustomMapFragment map;
    /**
     * Holds the rate from each "mtrec.indoorengine" local broadcast, in order, or 0 when a
     * broadcast lacks the extra; each openMap call registers one receiver.
     */
    private final List<Integer> scanRates = new ArrayList<>();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The map in a plain activity on the venue stand-in, with Manual mock locations. */
    private void openMap(ArCoreApk.Availability availability) {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the SDK starts, since the map's location and the AR
        // camera use them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // The availability set here decides whether Open AR is offered; the unsupported test
        // passes UNSUPPORTED_DEVICE_NOT_CAPABLE and expects the button to be GONE.
        ArCoreApk.getInstance().setAvailability(availability);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // startGuidance looks up the default rotation vector sensor, which exists only after it is
        // added here.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scanRates.add(intent.getIntExtra("tempAdaptiveRate", 0));
            }
        }, new IntentFilter("mtrec.indoorengine"));
        try {
            // Port 0 is passed and the port in use is read back through getPort() for the base
            // URL; the checked IOException becomes an AssertionError so openMap need not declare
            // it.
            server = VenueServer.start(0, new File("stubs/venue-server/data"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // The host comes from the started server; venue code and credentials come from the app's
        // string resources.
        SDK.initialize(app, new SDKConfig.Builder()
                .withBaseHostUrl("http://127.0.0.1:" + server.getPort() + "/")
                .withVenueCode(app.getString(R.string.venue_code))
                .withCredentials(app.getString(R.string.username), app.getString(R.string.password),
                        app.getString(R.string.client_id), app.getString(R.string.client_secret))
                .withMockLocationMode(SDKConfig.MockLocationMode.Manual)
                .build());
        // setup() takes the activity through create, start and resume, so a fragment can be
        // committed into it at once.
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        map = new CustomMapFragment();
        // A one-element array lets the listener set a flag that the waitFor lambda reads; onFailed
        // leaves it false, so a failed initialization shows up as waitFor's 20 s timeout.
        boolean[] ready = new boolean[1];
        map.setOnMapInitializationDoneListener(new CustomMapFragment.OnMapInitializationDoneListener() {
            @Override
            public void onSuccess() {
                ready[0] = true;
            }

            @Override
            public void onFailed() {
            }
        });
        // commitNow attaches the fragment before it returns, so the fragment is in place before
        // the wait begins.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
        waitFor(() -> ready[0]);
    }

    /** A navigation from a Manual mock location to the POI. */
    private void navigate(VenueLocation from, String poiCode) {
        LocationEngine engine = SDK.getInstance().getLocationEngine();
        // The location gets 100 ms of looper time before navigateFromCurrentLocation starts the
        // route from the current location.
        engine.injectMockLocation(from);
        idle(100);
        map.navigateFromCurrentLocation(SDK.getInstance().getDataApi().getPoiByCode(poiCode));
        // The path is searched off the main looper, so this polls instead of idling once.
        waitFor(map::isNavigationOngoing);
    }

    /** Clicks Open AR, turns the phone upright facing north and lets the guidance start there. */
    private ArNavigationFragment openAr(VenueLocation at) {
        // idle(0) runs the tasks the click posted, so the AR fragment is in the map's child
        // fragment manager before it is looked up under framelayout_ar.
        activity.findViewById(R.id.btnOpenAr).performClick();
        idle(0);
        ArNavigationFragment ar = (ArNavigationFragment) map.getChildFragmentManager().findFragmentById(R.id.framelayout_ar);
        startGuidance(at);
        return ar;
    }

    /** Turns the phone upright facing north and lets the guidance start there. */
    private void startGuidance(VenueLocation at) {
        // Rotation vector of a phone turned 90 degrees about its x axis: upright, camera north.
        float s = (float) Math.sqrt(0.5);
        // s = sqrt(0.5) ≈ 0.7071 is both sin 45° and cos 45°, so the values x, y, z, w = s, 0, 0,
        // s describe a 90-degree rotation about the x axis. The fifth value, heading accuracy, is
        // -1, meaning unknown, and the timestamp uses the elapsedRealtimeNanos clock.
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[] {s, 0, 0, s, -1}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // The location is sent after the orientation; the 4000 ms idle covers the 1 s first run
        // and the 2.5 s calibration guide, with 0.5 s to spare.
        SDK.getInstance().getLocationEngine().injectMockLocation(at);
        // First run after 1 s, then the calibration guide for 2.5 s, then the path.
        idle(4000);
    }

    private static Session session(ArNavigationFragment ar) {
        // The session belongs to the ArSceneView inside the fragment's view, so the fragment must
        // already have a view.
        return ((ArSceneView) ar.getView().findViewById(R.id.arsceneview)).getSession();
    }

    /** The instruction texts under the anchors still attached, in placing order. */
    private static List<String> anchoredTexts(ArNavigationFragment ar) {
        ArSceneView view = ar.getView().findViewById(R.id.arsceneview);
        List<String> texts = new ArrayList<>();
        // Scene children that are not anchor nodes, or whose anchor the session no longer lists,
        // are skipped, so anchors detached as the guidance moves on are not counted.
        for (Node anchorNode : view.getScene().getChildren()) {
            if (!(anchorNode instanceof AnchorNode)
                    || !view.getSession().getAllAnchors().contains(((AnchorNode) anchorNode).getAnchor())) {
                continue;
            }
            // Anchor, then the north-aligning rotation node, then the instruction node.
            for (Node rotation : anchorNode.getChildren()) {
                for (Node instruction : rotation.getChildren()) {
                    for (Node node : instruction.getChildren()) {
                        // Each instruction node's children carry ViewRenderables; those whose view
                        // has no txtArInstruction add no text.
                        TextView text = ((ViewRenderable) node.getRenderable()).getView().findViewById(R.id.txtArInstruction);
                        if (text != null) {
                            texts.add(text.getText().toString());
                        }
                    }
                }
            }
        }
        return texts;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs each task due by then; idle(0) runs only
        // the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (300 ms at a time) until the condition holds; paths load off it. */
    private static void waitFor(BooleanSupplier condition) {
        // The 20 s deadline is real time. Each pass advances the looper 300 ms and sleeps 20 ms of
        // real time so background threads can deliver. A condition that already holds returns
        // without running the looper at all.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Condition not met in 20 s");
            }
            idle(300);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void openArPlacesFirstInstructionAndFollowsTheWalk() throws Exception {
        openMap(ArCoreApk.Availability.SUPPORTED_INSTALLED);
        navigate(AT_G01, "G03");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnOpenAr).getVisibility());

        ArNavigationFragment ar = openAr(AT_G01);
        waitFor(() -> !session(ar).getAllAnchors().isEmpty());
        // Exactly one rate broadcast, 4500, arrives between opening the map and the first anchor.
        assertEquals(Arrays.asList(4500), scanRates);
        // One anchor at a time, for the first instruction.
        assertEquals(1, session(ar).getAllAnchors().size());
        // Four metres south, then east along the corridor: a left turn, then straight on.
        assertEquals(Arrays.asList("Turn left", "This way"), anchoredTexts(ar));

        // 16 m along the corridor the next instruction is the left turn to G03.
        SDK.getInstance().getLocationEngine().injectMockLocation(
                new VenueLocation(22.3001799, 114.1700583 + 16 * 9.709e-6, 0, "MAIN"));
        // 16 m east along the corridor is a longitude offset of 16 × 9.709e-6 ≈ 1.553e-4 degrees,
        // the factor the test uses for one metre here; 600 ms of looper time passes before the
        // anchors are read again.
        idle(600);
        assertEquals(Arrays.asList("Turn left to the destination"), anchoredTexts(ar));
        // The old anchor was replaced rather than added to, so there is still one.
        assertEquals(1, session(ar).getAllAnchors().size());

        activity.findViewById(R.id.btnCloseAr).performClick();
        idle(0);
        assertEquals(null, map.getChildFragmentManager().findFragmentById(R.id.framelayout_ar));
        // Closing AR removes the fragment and broadcasts -1 after the earlier 4500.
        assertEquals(Arrays.asList(4500, -1), scanRates);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnOpenAr).getVisibility());
    }

    @Test
    public void guidanceStartsOnceAPathIsFoundAfterNone() {
        openMap(ArCoreApk.Availability.SUPPORTED_INSTALLED);
        // The AR view on its own, so no map navigation ends when the path is not found.
        ArNavigationFragment ar = new ArNavigationFragment(SDK.getInstance().getDataApi().getPoiByCode("G03"), 0, 0);
        // The AR fragment goes straight into the activity's content, with no CustomMapFragment
        // navigation around it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ar).commitNow();
        // 20 m west of G01, further than 10 m from any route node: no path.
        startGuidance(new VenueLocation(22.3002158, 114.1700583 - 20 * 9.709e-6, 0, "MAIN"));
        // The start point lies 20 × 9.709e-6 ≈ 1.942e-4 degrees of longitude west of G01; the wait
        // ends once ShadowLog has recorded "Path not found" under the fragment's tag, and no
        // anchor has been placed.
        waitFor(() -> ShadowLog.getLogsForTag("ARNavigationFragment").stream().anyMatch(log -> log.msg.equals("Path not found")));
        assertTrue(session(ar).getAllAnchors().isEmpty());

        // Only the location changes: the guidance, without being reopened, finds a path from G01
        // and places the same first instruction as in the first test.
        SDK.getInstance().getLocationEngine().injectMockLocation(AT_G01);
        waitFor(() -> !session(ar).getAllAnchors().isEmpty());
        assertEquals(Arrays.asList("Turn left", "This way"), anchoredTexts(ar));
    }

    @Test
    public void routeAcrossLevelsShowsLevelChangeBanner() throws Exception {
        openMap(ArCoreApk.Availability.SUPPORTED_INSTALLED);
        // On the corridor above the ground floor stairs, bound for shop F01 upstairs.
        VenueLocation nearStairs = new VenueLocation(22.3001799, 114.1702624, 0, "MAIN");
        navigate(nearStairs, "F01");
        ArNavigationFragment ar = openAr(nearStairs);
        // The banner is looked up once, and waitFor then polls its visibility.
        View banner = ar.getView().findViewById(R.id.layoutAnnounceChangeLevel);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // Up one level in the same zone; upstairs the route turns left (west) towards F01.
        assertEquals("Go up to First Floor and go left",
                ((TextView) ar.getView().findViewById(R.id.txtArChangeLevelInstruction)).getText().toString());
        // No anchor is placed while the level-change banner shows.
        assertTrue(session(ar).getAllAnchors().isEmpty());
    }

    @Test
    public void arViewIsRecreatedWithItsDestinationAfterAConfigurationChange() {
        openMap(ArCoreApk.Availability.SUPPORTED_INSTALLED);
        navigate(AT_G01, "G03");
        // openAr runs startGuidance once before the recreation.
        openAr(AT_G01);

        // The framework recreates the AR view, which guides to the same destination.
        controller.recreate();
        // recreate() builds a new activity, so the map and AR fragments are found again in it by
        // container id; the fields still point at the old ones.
        CustomMapFragment newMap = (CustomMapFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        ArNavigationFragment ar = (ArNavigationFragment) newMap.getChildFragmentManager()
                .findFragmentById(R.id.framelayout_ar);
        // Orientation and location are sent again for the recreated fragment before its anchors
        // are awaited.
        startGuidance(AT_G01);
        waitFor(() -> !session(ar).getAllAnchors().isEmpty());
        assertEquals(Arrays.asList("Turn left", "This way"), anchoredTexts(ar));
    }

    @Test
    public void arButtonStaysHiddenWhenArCoreIsUnsupported() {
        openMap(ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE);
        navigate(AT_G01, "G03");
        View button = activity.findViewById(R.id.btnOpenAr);
        // On an unsupported device the button is GONE, and clicking it anyway adds no AR fragment.
        assertEquals(View.GONE, button.getVisibility());
        button.performClick();
        idle(0);
        assertEquals(null, map.getChildFragmentManager().findFragmentById(R.id.framelayout_ar));
        assertFalse(ArAvailability.isAvailable(app));
    }

    private static Point move(Point from, double meters, double bearing) {
        // Turf's destination takes the bearing in degrees clockwise from north: 0 is north, 90 is
        // east and -30 is thirty degrees west of north.
        return TurfMeasurement.destination(from, meters, bearing, "meters");
    }

    private static NavigationPath path(int level, Point... points) {
        // Points are flattened into longitude, latitude pairs; every path is in zone MAIN.
        List<Double> lnglats = new ArrayList<>();
        for (Point point : points) {
            lnglats.add(point.longitude());
            lnglats.add(point.latitude());
        }
        return new NavigationPath("MAIN", level, lnglats, false);
    }

    /** Runs the fragment's segment building on the paths and returns what it reports. */
    @SuppressWarnings("unchecked")
    private static List<PathSegment> segments(NavigationPath... paths) throws Exception {
        // The fragment is never attached; only the listener and the private updateSegments are
        // used.
        ArNavigationFragment fragment = new ArNavigationFragment(null, 0, 0);
        List<PathSegment>[] reported = new List[1];
        fragment.setParameterListener(new ArNavigationFragment.ParameterListener() {
            @Override
            public void onNearestAlarmIndexChange(int segment, int instruction) {
            }

            @Override
            public void onNewAlarmCollection(List<PathSegment> collection) {
                // reported[0] is returned right after invoke, so a report that arrives later, or
                // never, comes back as null.
                reported[0] = collection;
            }
        });
        // getDeclaredMethod finds the private method by its List parameter, and setAccessible
        // allows the call.
        Method update = ArNavigationFragment.class.getDeclaredMethod("updateSegments", List.class);
        update.setAccessible(true);
        update.invoke(fragment, Arrays.asList(paths));
        return reported[0];
    }

    private static List<Maneuver> maneuvers(PathSegment segment, boolean secondary) {
        // With secondary set, each instruction gives the maneuver it announces for the next step
        // instead of its own.
        List<Maneuver> list = new ArrayList<>();
        for (NavigationInstruction instruction : segment.instructions) {
            list.add(secondary ? instruction.secondaryManeuver : instruction.maneuver);
        }
        return list;
    }

    @Test
    public void segmentSamplesEveryFiveMetersAndClassifiesTurns() throws Exception {
        // 20 m north, then 20 m east: instructions at 5..35 m and the end point.
        Point b = move(A, 20, 0);
        // 20 m north then 20 m east make 40 m. Sampling every 5 m gives instructions at 5, 10, 15,
        // 20, 25, 30 and 35 m plus the end, eight in all, and the one at 20 m sits on the corner,
        // hence TurnRight at index 3.
        List<PathSegment> segments = segments(path(0, A, b, move(b, 20, 90)));

        assertEquals(1, segments.size());
        assertEquals(Arrays.asList(Maneuver.Forward, Maneuver.Forward, Maneuver.Forward, Maneuver.TurnRight,
                Maneuver.Forward, Maneuver.Forward, Maneuver.Forward, Maneuver.Destination),
                maneuvers(segments.get(0), false));
        // A Forward step announces the turn after it; the step before the end announces the end.
        assertEquals(Maneuver.TurnRight, segments.get(0).instructions.get(2).secondaryManeuver);
        // Index 2, at 15 m, announces the right turn at 20 m; index 6, at 35 m, announces the end
        // at 40 m.
        assertEquals(Maneuver.Destination, segments.get(0).instructions.get(6).secondaryManeuver);

        // Bends under 45 degrees each that add up past 45 are a gentle bend, to the left here.
        Point c = move(A, 10, 0);
        Point d = move(c, 5, -30);
        // A to c runs 10 m north, then 5 m at -30 and 10 m at -60: two 30-degree left bends
        // totalling 60 degrees, so index 1, at c, reads ForwardLeft.
        List<Maneuver> bend = maneuvers(segments(path(0, A, c, d, move(d, 10, -60))).get(0), false);
        assertEquals(Maneuver.ForwardLeft, bend.get(1));
        assertFalse(bend.contains(Maneuver.TurnLeft));
    }

    @Test
    public void levelChangeEndsSegmentWithTargetAndTurnAfterArrival() throws Exception {
        Point b = move(A, 20, 0);
        Point landing = move(b, 2, 0);
        // The level-0 path ends at b and the level-1 path starts at b, so the level changes in
        // place; upstairs the route runs 2 m north to landing, then 20 m east.
        List<PathSegment> segments = segments(path(0, A, b), path(1, b, landing, move(landing, 20, 90)));

        assertEquals(2, segments.size());
        List<NavigationInstruction> first = segments.get(0).instructions;
        // The last instruction of the first segment is the level change, targeting level 1 in zone
        // MAIN.
        NavigationInstruction change = first.get(first.size() - 1);
        assertEquals(Maneuver.ChangeLevel, change.maneuver);
        assertEquals(1, change.targetLevel);
        assertEquals("MAIN", change.targetZone);
        // Arriving northwards, the route then leaves eastwards: a right turn after the stairs.
        assertEquals(Maneuver.TurnRight, change.secondaryManeuver);
        // The instruction before it announces the change.
        assertEquals(Maneuver.ChangeLevel, first.get(first.size() - 2).secondaryManeuver);
        List<NavigationInstruction> second = segments.get(1).instructions;
        assertEquals(Maneuver.Destination, second.get(second.size() - 1).maneuver);
        // The second segment is the final one and ends at the destination, with isBetween false.
        assertFalse(segments.get(1).isBetween);
    }

    @Test
    public void arElevationIsStableWhileCameraHeightStaysWithinRangeForFiveSeconds() {
        Context context = RuntimeEnvironment.getApplication();
        ArCoreApk.getInstance().setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED);
        ArSceneView view = new ArSceneView(context);
        Session session = new Session(context);
        view.setupSession(session);
        view.resume();
        // View and session are set up and resumed by hand, with no fragment; before start() there
        // is no sample, so isStable is true.
        ArElevationMonitor monitor = new ArElevationMonitor(view);
        // No samples before the first start: stable.
        assertTrue(monitor.isStable());
        monitor.start();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After 1 s the camera sits 0.4 m up, and 100 ms later that single height is stable.
        session.setDevicePose(Pose.makeTranslation(0, 0.4f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(monitor.isStable());

        session.setDevicePose(Pose.makeTranslation(0, 3.5f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A rise from 0.4 to 3.5 m, 3.1 m, inside the window makes it unstable.
        assertFalse(monitor.isStable());

        // Once the lower samples are older than 5 s, only the new height is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // After 5 s more the 0.4 m samples have aged out.
        assertTrue(monitor.isStable());
        monitor.stop();
    }

    @Test
    public void pressureIsLowPassFilteredAndComparedOverFiveSeconds() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensorManager);
        // Created before any pressure sensor is added, so it finds none.
        PressureTracker withoutSensor = new PressureTracker(context);
        assertFalse(withoutSensor.isAvailable());
        // Without a sensor no reading ever arrives: stable.
        assertTrue(withoutSensor.isStable());

        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadow.addSensor(pressure);
        // Created after addSensor, so this tracker sees the sensor.
        PressureTracker tracker = new PressureTracker(context);
        tracker.start();
        for (float hPa : new float[] {1013.25f, 1013.25f, 1012f}) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure)
                    .setValues(new float[] {hPa}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
        // One raw reading 1.25 hPa (about 10 m) lower moves the filtered value 4%: about 0.4 m.
        assertTrue(tracker.isStable());
        // With 4% of the gap per reading, the first 1012 moved the filtered value about 0.05 hPa;
        // this second one adds 0.04 × 1.20 ≈ 0.048, about 0.098 hPa in all, which is roughly 0.8 m
        // by the 1.25 hPa ≈ 10 m ratio and enough to be unstable.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure)
                .setValues(new float[] {1012f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        assertFalse(tracker.isStable());
        tracker.stop();
    }
}
