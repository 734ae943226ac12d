package com.galvetro.sdk;

import android.app.Application;
import android.content.Context;

import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.TrackingItem;
import com.galvetro.sdk.data.model.VenueLocation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import venueserver.VenueServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * DataApi against the venue server stand-in, started here on a free port and serving a copy of
 * stubs/venue-server/data that a test may edit. A plain Application, so the app's own start-up
 * (SDK.initialize) stays out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VenueServer server;
    private File venueDir;
    private Context context;
    private SDKConfig config;

    @Before
    public void startServer() throws IOException {
        Path data = tmp.newFolder("data").toPath();
        Path source = new File("stubs/venue-server/data").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(source.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        venueDir = data.resolve("venues/demo").toFile();
        server = VenueServer.start(0, data.toFile());
        context = RuntimeEnvironment.getApplication();
        config = configWithPassword(context.getString(R.string.password));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void firstSyncStoresTheVenueWithProgress() {
        Sync sync = sync(config);
        DataApi api = sync.api;

        assertEquals("finished", sync.outcome);
        // 9 steps: GeoJSON, levels, POIs, POI icons, categories, category icons, sections, paths,
        // notifications; the last one ends in onFinished instead.
        assertEquals(Arrays.asList(11, 22, 33, 44, 55, 66, 77, 88), sync.progress);
        assertEquals("1", api.getInfo().getGeodataVersion());
        assertEquals(2, api.getLevels().size());
        assertEquals("First Floor", api.getLevelByZoneAndIntLevel("MAIN", 1).getName().getEn());
        assertEquals(13, api.getPois().size());
        assertEquals(6, api.getAmenities().size());
        assertEquals("Harbour Noodles", api.getPoiByCode("G03").getName().getEn());
        assertEquals(12, api.getCategories().size());
        Map<String, File> icons = api.getAllCategoryIconFile();
        assertEquals(12, icons.size());
        for (File icon : icons.values()) {
            assertTrue(icon.getName(), icon.isFile());
        }
        assertEquals("demo-main", api.getSectionByCode("MAIN").getCode());
        assertEquals(2, api.getNotifications().size());
        assertTrue(api.readGeoJsonText().startsWith("{\n \"type\": \"FeatureCollection\""));
    }

    @Test
    public void laterSyncKeepsDataOnDeltaAnswersAndTakesNewerData() throws IOException {
        DataApi first = sync(config).api;
        Map<String, File> icons = first.getAllCategoryIconFile();
        String geoJson = first.readGeoJsonText();

        // Unchanged on the server: every delta request answers latest_at alone.
        Sync again = sync(config);
        assertEquals("finished", again.outcome);
        assertEquals(icons, again.api.getAllCategoryIconFile());
        assertEquals(geoJson, again.api.readGeoJsonText());
        assertEquals(2, again.api.getLevels().size());
        assertEquals(13, again.api.getPois().size());
        assertEquals(2, again.api.getNotifications().size());

        // Changed since the client's last load: full answers replace what is stored.
        edit("levels.json", "First Floor", "Upper Floor");
        edit("venue.properties", "1700000000000", String.valueOf(System.currentTimeMillis()));
        Sync newer = sync(config);
        assertEquals("finished", newer.outcome);
        assertEquals("Upper Floor", newer.api.getLevelByZoneAndIntLevel("MAIN", 1).getName().getEn());
        assertNotEquals(icons.get("toilet"), newer.api.getAllCategoryIconFile().get("toilet"));
        assertFalse(icons.get("toilet").exists());
    }

    @Test
    public void failedFirstLoadStoresNothing() throws IOException {
        // Wrong password: no token, so every call stays 401.
        Sync badToken = sync(configWithPassword("wrong"));
        assertEquals("failed", badToken.outcome);
        assertNull(badToken.api.getInfo());

        // Levels fail after info and other steps were written in the transaction.
        assertTrue(new File(venueDir, "levels.json").delete());
        Sync noLevels = sync(config);
        assertEquals("failed", noLevels.outcome);
        assertNull(noLevels.api.getInfo());
        assertTrue(noLevels.api.getPois().isEmpty());
        assertTrue(noLevels.api.getCategories().isEmpty());
        assertTrue(noLevels.api.getSections().isEmpty());
    }

    @Test
    public void failedLaterLoadRollsBackToTheOldData() throws Exception {
        DataApi first = sync(config).api;
        Map<String, File> icons = first.getAllCategoryIconFile();
        String geoJson = first.readGeoJsonText();

        // A new geodata version wipes the stored data inside the update; levels then fail.
        edit("info.json", "\"geodata_version\":\"1\"", "\"geodata_version\":\"2\"");
        File levels = new File(venueDir, "levels.json");
        byte[] levelsJson = Files.readAllBytes(levels.toPath());
        assertTrue(levels.delete());
        Sync failed = sync(config);
        assertEquals("finished", failed.outcome);
        assertEquals("1", failed.api.getInfo().getGeodataVersion());
        assertEquals(2, failed.api.getLevels().size());
        assertEquals(13, failed.api.getPois().size());
        assertEquals(icons, failed.api.getAllCategoryIconFile());
        assertTrue(icons.get("toilet").isFile());

        // With the levels back, the new version reloads everything.
        Files.write(levels.toPath(), levelsJson);
        Sync reloaded = sync(config);
        assertEquals("2", reloaded.api.getInfo().getGeodataVersion());
        assertEquals(2, reloaded.api.getLevels().size());
        assertNotEquals(icons, reloaded.api.getAllCategoryIconFile());

        // Newer data replaces the GeoJSON file, then categories fail: the stored file stays and
        // the new one is removed. The pause lets the GeoJSON step end before categories are asked.
        Field field = DataApi.class.getDeclaredField("dataDir");
        field.setAccessible(true);
        File dataDir = (File) field.get(reloaded.api);
        Set<String> files = new TreeSet<>(Arrays.asList(dataDir.list()));
        edit("venue.properties", "1700000000000", String.valueOf(System.currentTimeMillis()));
        assertTrue(new File(venueDir, "categories.json").delete());
        Sync replaced = sync(config, 500);
        assertEquals("finished", replaced.outcome);
        assertEquals(geoJson, replaced.api.readGeoJsonText());
        assertEquals(files, new TreeSet<>(Arrays.asList(dataDir.list())));

        // Server gone: the stored venue stays usable.
        server.stop();
        server = null;
        Sync offline = sync(config);
        assertEquals("finished", offline.outcome);
        assertEquals(13, offline.api.getPois().size());
    }

    @Test
    public void venueSyncTakesANewerFingerprintVersion() throws IOException {
        edit("version.json", "\"1\"", "\"9\"");
        File nine = venueSync(config).getFingerprintDataFile();
        edit("version.json", "\"9\"", "\"10\"");
        assertNotEquals(nine, venueSync(config).getFingerprintDataFile());
    }

    @Test
    public void routesBetweenPoisAndFromALocation() {
        DataApi api = sync(config).api;

        // G01 to F01: the walk to the stairs on G/F, then from the stairs to F01 on 1/F (the
        // stairs hop itself has no drawn route).
        List<NavigationPath> paths = api.getPoiToPoiPath(api.getPoiByCode("G01"), api.getPoiByCode("F01"));
        assertEquals(2, paths.size());
        assertPath(paths.get(0), 0, 114.1700583, 22.3002158, 114.1700583, 22.3001799,
                114.1702624, 22.3001799, 114.1702624, 22.3001439);
        // Stored as F01|FS1, so it is reversed pair by pair.
        assertPath(paths.get(1), 1, 114.1702624, 22.3001439, 114.1702624, 22.3001799,
                114.1700583, 22.3001799, 114.1700583, 22.3002158);

        // About 1 m from G02's node, to F02.
        VenueLocation here = new VenueLocation(22.300225, 114.170175, 0, "MAIN");
        List<NavigationPath> fromHere = api.getLocationToPoiPath(here, api.getPoiByCode("F02"), 5);
        assertEquals(2, fromHere.size());
        assertEquals(114.170175, fromHere.get(0).lnglats[0], 1e-9);
        assertEquals(22.3002158, fromHere.get(0).lnglats[1], 1e-9);
        NavigationPath last = fromHere.get(1);
        assertEquals(1, last.level);
        assertEquals(114.170175, last.lnglats[last.lnglats.length - 2], 1e-9);
        assertEquals(22.3002158, last.lnglats[last.lnglats.length - 1], 1e-9);
    }

    @Test
    public void routeEdgeCases() throws IOException {
        // Take G04's convey away before the load.
        File paths = new File(venueDir, "paths.json");
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(paths.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        json.getAsJsonObject("nodeConveys").remove("N_G04");
        Files.write(paths.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        DataApi api = sync(config).api;
        Poi g01 = api.getPoiByCode("G01");
        Poi f01 = api.getPoiByCode("F01");

        assertTrue(api.getPoiToPoiPath(g01, g01).isEmpty());
        assertNull(api.getPoiToPoiPath(api.getPoiByCode("G04"), f01));
        // No node within 5 m of a point 20 m away.
        assertNull(api.getLocationToPoiPath(new VenueLocation(22.3004, 114.1700583, 0, "MAIN"), f01, 5));
        // Same floor: one drawn route, stored as G01|G03.
        List<NavigationPath> sameFloor = api.getPoiToPoiPath(g01, api.getPoiByCode("G03"));
        assertEquals(1, sameFloor.size());
        assertEquals(0, sameFloor.get(0).level);
        try {
            api.getPoiToPoiPath(g01, new Gson().fromJson("{\"code\":\"NOPE\"}", Poi.class));
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("NOPE"));
        }
    }

    @Test
    public void reportsReachTheSyncEndpoint() throws Exception {
        DataApi api = sync(config).api;
        Poi noodles = api.getPoiByCode("G03");
        // Lets the forced upload that ends the sync find nothing before the reports come in.
        Thread.sleep(200);

        // The millisecond timestamp is each item's key, so the reports are spaced apart.
        List<Runnable> reports = Arrays.asList(
                () -> api.reportSearchPoiEvent("noodles"),
                () -> api.reportPoiView(noodles),
                () -> api.reportPathing(null, noodles),
                () -> api.reportLocation(new VenueLocation(22.3002158, 114.1702916, 0, "MAIN")));
        for (Runnable report : reports) {
            report.run();
            Thread.sleep(5);
        }
        Field field = DataApi.class.getDeclaredField("realmConfig");
        field.setAccessible(true);
        RealmConfiguration realmConfig = (RealmConfiguration) field.get(api);
        waitFor(() -> pendingItems(realmConfig) == 4);
        // Below the threshold of 10 nothing is sent on its own.
        Thread.sleep(300);
        assertEquals(0, server.getReceivedItemCount());

        api.scheduleUpload(true);
        waitFor(() -> pendingItems(realmConfig) == 0);
        assertEquals(4, server.getReceivedItemCount());

        // Two uploads start with 12 pending and both send the 10 oldest; their deletes wait behind
        // this transaction until both are received. The 2 never sent stay.
        try (Realm realm = Realm.getInstance(realmConfig)) {
            realm.beginTransaction();
            for (long time = 1; time <= 12; time++) {
                TrackingItem item = new TrackingItem();
                item.timestampMsec = time;
                item.event = "view";
                realm.insertOrUpdate(item);
            }
            realm.commitTransaction();
            realm.beginTransaction();
            api.scheduleUpload(false);
            api.scheduleUpload(false);
            waitFor(() -> server.getReceivedItemCount() == 24);
            realm.cancelTransaction();
        }
        Thread.sleep(300);
        assertEquals(2, pendingItems(realmConfig));
    }

    private static long pendingItems(RealmConfiguration realmConfig) {
        try (Realm realm = Realm.getInstance(realmConfig)) {
            return realm.where(TrackingItem.class).count();
        }
    }

    private SDKConfig configWithPassword(String password) {
        return new SDKConfig.Builder()
                .withBaseHostUrl("http://127.0.0.1:" + server.getPort() + "/")
                .withVenueCode(context.getString(R.string.venue_code))
                .withCredentials(context.getString(R.string.username), password,
                        context.getString(R.string.client_id), context.getString(R.string.client_secret))
                .build();
    }

    private void edit(String file, String from, String to) throws IOException {
        Path path = new File(venueDir, file).toPath();
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        assertTrue(text.contains(from));
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    private static void assertPath(NavigationPath path, int level, double... lnglats) {
        assertEquals("MAIN", path.zone);
        assertEquals(level, path.level);
        assertArrayEquals(lnglats, path.lnglats, 1e-9);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Builds DataApi as SDK's constructor does, runs initialize() and waits for the outcome. */
    private Sync sync(SDKConfig config) {
        return sync(config, 0);
    }

    /** As sync(config), with the update thread held for firstProgressPause ms at the first progress. */
    private Sync sync(SDKConfig config, long firstProgressPause) {
        Sync sync = new Sync();
        sync.firstProgressPause = firstProgressPause;
        sync.api = new DataApi(context, config.getVenueCode(), config.getBaseHostUrl(), config.getServerCredential());
        sync.api.addDataUpdateCallback(sync);
        sync.api.initialize();
        sync.await();
        return sync;
    }

    /** Runs the venue sync (location mapping and fingerprint data) and waits for its outcome. */
    private DataApi venueSync(SDKConfig config) {
        Sync sync = new Sync();
        sync.api = new DataApi(context, config.getVenueCode(), config.getBaseHostUrl(), config.getServerCredential());
        sync.api.addInitCallback(sync);
        sync.api.startVenueSync();
        sync.await();
        return sync.api;
    }

    private static class Sync implements DataApi.DataUpdateCallback {
        DataApi api;
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
        volatile String outcome;
        final CountDownLatch done = new CountDownLatch(1);
        long firstProgressPause;

        void await() {
            try {
                assertTrue("sync timed out", done.await(20, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onFinished() {
            outcome = "finished";
            done.countDown();
        }

        @Override
        public void onFailed() {
            outcome = "failed";
            done.countDown();
        }

        @Override
        public void onProgress(int percentComplete) {
            progress.add(percentComplete);
            if (progress.size() == 1 && firstProgressPause > 0) {
                try {
                    Thread.sleep(firstProgressPause);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
