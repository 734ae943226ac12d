/*
 * Tests LocationEngine from start to finish. Each test starts a local venue server over a data
 * directory, either the shared one or a temporary copy it edits first, and points an SDKConfig at
 * that server. It then initializes the SDK and registers a Recorder, whose queues collect
 * initialization results and locations. Wi-Fi tests load Robolectric's scan results from one
 * fingerprint line and broadcast SCAN_RESULTS_AVAILABLE so the engine reads them. The SDK posts to
 * the main looper, so every wait goes through next, which runs that looper while polling. After
 * each test, tearDown stops the engine and the server.
 */
package com.galvetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.galvetro.sdk.data.model.VenueLocation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import venueserver.VenueServer;

/**
 * Positioning and the mock modes from SDK.initialize against the venue server
 * stand-in serving stubs/venue-server/data. The made-up engine data has reference points along
 * y = 20 on floors demo_GF and demo_1F; config.json maps both with lng = 9.72e-06 x + 114.17 and
 * lat = 8.993e-06 y + 22.3 into zone MAIN, levels 0 and 1. A plain Application: the tests start
 * the SDK themselves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationEngineTest {
    private static final File DATA = new File("stubs/venue-server/data");
    /**
     * Latitude of every point on y = 20 under the config.json mapping: 22.3 + 20 × 8.993e-06 =
     * 22.30017986.
     */
    private static final double Y20_LAT = 22.3 + 20 * 8.993e-06;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private VenueServer server;
    private LocationEngine engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted on Robolectric's shadow application before any test starts the
        // SDK.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        if (engine != null) {
            // The engine field stays null only when a test fails before start returns.
            engine.stopImmediately();
        }
        server.stop();
    }

    @Test
    public void wifiScanAtReferencePointReportsItsVenueLocation() throws Exception {
        // Index 2 is the third line of demo_GF's fingerprint file, because startWithScanAt counts
        // lines from zero.
        Recorder recorder = startWithScanAt(DATA, "demo_GF", 2);

        VenueLocation location = next(recorder.locations);
        // Reference point (30, 20) of demo_GF.
        assertEquals(Y20_LAT, location.latitude, 1e-9);
        // For x = 30 the longitude is 114.17 + 30 × 9.72e-06 = 114.1702916.
        assertEquals(114.17 + 30 * 9.72e-06, location.longitude, 1e-9);
        // Level 0 comes from the demo_GF entry in config.json.
        assertEquals(0, location.level);
        assertEquals("MAIN", location.zone);
    }

    @Test
    public void fusionModeLocatesWithWifiResultsForOneOfTwoFloors() throws Exception {
        // The test edits a copy, so the shared data directory stays unchanged for the other tests.
        File data = copyData();
        // The edits below are literal string replacements, so each must match info.json exactly; a
        // mismatch leaves the setting unchanged without any error.
        File info = new File(data, "venues/demo/engine/info.json");
        // Every magnetic sample ranks; the five on demo_GF near the Wi-Fi point make a cluster.
        write(info, new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8)
                .replace("\"meter_distance_between_WiFi_reference_points\":12", "\"meter_distance_between_WiFi_reference_points\":20")
                .replace("\"percentage_to_define_a_big_enough_cluster\":0.5", "\"percentage_to_define_a_big_enough_cluster\":0.3")
                .replace("\"enabled\":false", "\"enabled\":true")
                .replace("\"number_of_selected_position_with_top_potential\":3}", "\"number_of_selected_position_with_top_potential\":10}"));
        // Both sensors are added to the shadow SensorManager before the SDK starts.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        sensors.addSensor(magnetic);
        sensors.addSensor(gravity);
        Recorder recorder = startWithScanAt(data, "demo_GF", 2);
        // The engine starts on an io thread after it reports its initialization, and its motion
        // detector adds the third sensor listener there. Sending events while a listener is added
        // fails, so they are sent once it is in.
        long deadline = System.currentTimeMillis() + 20000;
        // This wait polls every 10 ms and stops at three listeners or at the 20 s deadline.
        while (sensors.getListeners().size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }

        VenueLocation location = null;
        // One deadline covers both loops. Each round sends gravity at t and the magnetic field at
        // t + 20 ms, with timestamps in nanoseconds, then advances t by 40 ms until a location
        // arrives.
        for (long t = 0; location == null && System.currentTimeMillis() < deadline; t += 40_000_000L) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                    .setValues(new float[]{0, 0, 9.81f}).setTimestamp(t).build(), gravity);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
                    .setValues(new float[]{0, 20, -40}).setTimestamp(t + 20_000_000L).build(), magnetic);
            // Running the main looper lets any callbacks posted by the SDK reach the Recorder.
            shadowOf(Looper.getMainLooper()).idle();
            location = recorder.locations.poll(20, TimeUnit.MILLISECONDS);
        }
        // The centroid of demo_GF's five samples along y = 20 is (30, 20), on the first fix and
        // the next.
        assertNotNull(location);
        assertEquals(Y20_LAT, location.latitude, 1e-9);
        assertEquals(114.17 + 30 * 9.72e-06, location.longitude, 1e-9);
        assertEquals(0, location.level);
        // The second fix must repeat the first fix's longitude.
        assertEquals(location.longitude, next(recorder.locations).longitude, 1e-9);
    }

    @Test
    public void mappingIsChosenByAreaAndBoundaryThenTransformed() throws Exception {
        // The rewritten mapping keeps demo_1F on its own and splits demo_GF into two zones by
        // boundary.
        File data = copyData();
        // demo_GF split at x = 20; the second row holds (30, 20) and uses every matrix term.
        write(new File(data, "venues/demo/config.json"), "{\"scope\": ["
                + "{\"area_id\":\"demo_1F\",\"zone_code\":\"MAIN\",\"level\":1,\"boundary_1d\":[0,0,60,0,60,40,0,40],\"xy2latlng_mat\":[0,0,1,0,0,1]},"
                + "{\"area_id\":\"demo_GF\",\"zone_code\":\"WEST\",\"level\":0,\"boundary_1d\":[0,0,20,0,20,40,0,40],\"xy2latlng_mat\":[0,0,2,0,0,2]},"
                + "{\"area_id\":\"demo_GF\",\"zone_code\":\"EAST\",\"level\":2,\"boundary_1d\":[20,0,60,0,60,40,20,40],\"xy2latlng_mat\":[0.001,0.002,114,0.003,0.004,22]}]}");
        Recorder recorder = startWithScanAt(data, "demo_GF", 2);

        // The point (30, 20) lies outside WEST (x 0..20) and inside EAST (x 20..60). EAST's matrix
        // [a, b, c, d, e, f] gives longitude a·x + b·y + c and latitude d·x + e·y + f.
        VenueLocation location = next(recorder.locations);
        assertEquals("EAST", location.zone);
        assertEquals(2, location.level);
        // 0.001 × 30 + 0.002 × 20 + 114 = 114.07.
        assertEquals(0.001 * 30 + 0.002 * 20 + 114, location.longitude, 1e-9);
        // 0.003 × 30 + 0.004 × 20 + 22 = 22.17.
        assertEquals(0.003 * 30 + 0.004 * 20 + 22, location.latitude, 1e-9);
    }

    @Test
    public void removingLastCallbackStopsAfterCachePeriodAndLocationAgesOut() throws Exception {
        Recorder recorder = startWithScanAt(DATA, "demo_GF", 2);
        next(recorder.locations);
        // The cache period is read from the SDK's resources, so this test follows whatever value
        // they hold.
        int cacheSec = app.getResources().getInteger(R.integer.cpn_location_engine_cache_period_sec);

        engine.removeEngineStatusCallback(recorder);
        // One second before the cache period ends, both scan-result receivers are still
        // registered; one second later both are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(cacheSec - 1));
        assertEquals(2, scanReceiverCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, scanReceiverCount());

        // Stopped: the last location is kept for 60 s only.
        assertNotNull(engine.getLastKnownLocation());
        // After 61 more seconds the kept location is past its 60 s limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(engine.getLastKnownLocation());
    }

    @Test
    public void manualModePassesInjectedLocationsOn() throws Exception {
        engine = start(DATA, SDKConfig.MockLocationMode.Manual);
        Recorder recorder = new Recorder();
        engine.addEngineStatusCallback(recorder);
        // poll() does not wait here, so the init result must already be queued when
        // addEngineStatusCallback returns.
        assertEquals(Boolean.TRUE, recorder.init.poll());

        VenueLocation injected = new VenueLocation(22.3001, 114.1702, 1, "MAIN", 3f);
        engine.injectMockLocation(injected);
        // assertSame requires that the very object passed in reaches the callback, and that it
        // arrives before injectMockLocation returns.
        assertSame(injected, recorder.locations.poll());
    }

    @Test
    public void randomModeWalksAlongReferencePoints() throws Exception {
        engine = start(DATA, SDKConfig.MockLocationMode.Random);
        Recorder recorder = new Recorder();
        engine.addEngineStatusCallback(recorder);
        assertTrue(next(recorder.init));

        VenueLocation first = next(recorder.locations);
        VenueLocation moved = next(recorder.locations);
        // The loop repeats next until the longitude changes; each call to next may wait up to 20
        // s.
        while (moved.longitude == first.longitude) {
            moved = next(recorder.locations);
        }
        // Every reference point lies on y = 20 between x = 6 and x = 54, on one floor.
        for (VenueLocation location : new VenueLocation[]{first, moved}) {
            assertEquals(Y20_LAT, location.latitude, 1e-9);
            // x = 6 gives 114.17005832 and x = 54 gives 114.17052488; 1e-9 absorbs rounding.
            assertTrue(location.longitude >= 114.17 + 6 * 9.72e-06 - 1e-9);
            assertTrue(location.longitude <= 114.17 + 54 * 9.72e-06 + 1e-9);
            assertEquals(first.level, location.level);
            assertEquals("MAIN", location.zone);
        }
        // A delta of 0 requires the two longitudes to differ at all.
        assertNotEquals(first.longitude, moved.longitude, 0);
    }

    @Test
    public void venueWithoutEngineDataFailsInitialization() throws Exception {
        File data = copyData();
        // Deleting the engine folder leaves the venue without engine data.
        deleteTree(new File(data, "venues/demo/engine").toPath());
        engine = start(data, SDKConfig.MockLocationMode.Disabled);
        Recorder recorder = new Recorder();
        engine.addEngineStatusCallback(recorder);

        assertFalse(next(recorder.init));
        assertFalse(engine.isReady());
    }

    private LocationEngine start(File data, SDKConfig.MockLocationMode mode) throws IOException {
        // The base URL takes its port from server.getPort(), not from the 0 passed here.
        server = VenueServer.start(0, data);
        SDKConfig config = new SDKConfig.Builder()
                .withBaseHostUrl("http://127.0.0.1:" + server.getPort() + "/")
                .withVenueCode(app.getString(R.string.venue_code))
                .withCredentials(app.getString(R.string.username), app.getString(R.string.password),
                        app.getString(R.string.client_id), app.getString(R.string.client_secret))
                .withMockLocationMode(mode)
                .build();
        // The credentials and venue code come from the app's string resources.
        return SDK.initialize(app, config).getLocationEngine();
    }

    /**
     * Sets the Wi-Fi scan results to the readings of one line of the site's fingerprint file, then
     * starts the SDK in Disabled mode with a listener and waits for a successful initialization.
     */
    private Recorder startWithScanAt(File data, String site, int line) throws Exception {
        String fingerprint = new String(Files.readAllBytes(new File(data,
                "venues/demo/engine/WifiData/FingerprintData/" + site + "/fingerprint.txt").toPath()), StandardCharsets.UTF_8);
        // The line is split on spaces. Segment 0 is skipped, and each later segment is read as
        // "BSSID,level"; for example "<bssid>,-60" gives level -60.
        String[] segments = fingerprint.split("\n")[line].trim().split(" ");
        List<ScanResult> scan = new ArrayList<>();
        for (int i = 1; i < segments.length; i++) {
            String[] reading = segments[i].split(",");
            ScanResult result = new ScanResult();
            result.BSSID = reading[0];
            result.level = Integer.parseInt(reading[1]);
            // 2437 MHz is 2.4 GHz channel 6.
            result.frequency = 2437;
            // ScanResult.timestamp is in microseconds since boot, so milliseconds from
            // elapsedRealtime are multiplied by 1000.
            result.timestamp = SystemClock.elapsedRealtime() * 1000;
            scan.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);

        engine = start(data, SDKConfig.MockLocationMode.Disabled);
        Recorder recorder = new Recorder();
        engine.addEngineStatusCallback(recorder);
        // The broadcast is sent only after a successful initialization, so the engine has already
        // started when it reads the scan results set above.
        assertTrue(next(recorder.init));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return recorder;
    }

    private int scanReceiverCount() {
        // The count covers every receiver registered on the shadow application for the
        // scan-results action.
        return shadowOf(app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).size();
    }

    private File copyData() throws IOException {
        Path target = tmp.newFolder("data").toPath();
        try (Stream<Path> paths = Files.walk(DATA.toPath())) {
            // Files.walk visits a directory before its contents, so each folder exists before
            // files are copied into it. The relative path goes through toString so it can be
            // resolved against the target.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(DATA.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy);
                }
            }
        }
        return target.toFile();
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void deleteTree(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order puts each path's contents before the path itself, so every directory
            // is already empty when it is deleted.
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    /** Takes the next value, running the main looper while waiting (the SDK posts to it). */
    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // Each round runs the main looper and then polls for 50 ms, for up to 20 s in all.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = queue.poll(50, TimeUnit.MILLISECONDS);
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("Nothing arrived in 20 s");
    }

    /**
     * The Recorder collects callbacks into unbounded, thread-safe queues so the test thread can
     * wait on them; Wi-Fi reset requests are ignored.
     */
    private static class Recorder implements LocationEngine.EngineCallback {
        final BlockingQueue<Boolean> init = new LinkedBlockingQueue<>();
        final BlockingQueue<VenueLocation> locations = new LinkedBlockingQueue<>();

        @Override
        public void onInitializationDone(boolean ok) {
            init.add(ok);
        }

        @Override
        public void onLocationUpdated(VenueLocation vlocation) {
            locations.add(vlocation);
        }

        @Override
        public void onResetWiFiNeeded() {
        }
    }
}
