/*
 * Checks InfoReader.loadSettings against two test projects: a complete one, where required keys,
 * optional sections, shops, boundaries, lift links and candidate lists land in AppConfig's static
 * fields, and a broken one, where loading stops at a floor without a scale. Each test first sets
 * static values that the file is expected either to leave alone or to override, because the
 * engine's configuration is static and persists between tests in the same JVM.
 */
package app.common;

import android.app.Application;

import app.TestVenue;
import app.common.AppConfig.FilterParams;
import app.common.AppConfig.HeatmapFiles;
import app.common.AppConfig.LocalizationParams;
import app.common.AppConfig.SignalParams;
import app.common.floor.Link;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the engine needs no app of its own
public class InfoReaderTest {

    @Test
    public void loadsRequiredKeysAndOptionalSections() throws Exception {
        // No floors are passed, so siteNames starts empty and the floor list asserted below comes
        // from the project's settings.
        TestVenue.use("venue");
        // Keys the file leaves out keep these.
        LocalizationParams.lowpassAlpha = 0.45;
        FilterParams.useFilter = true;
        SignalParams.defaultErrorRange = 3f;
        SignalParams.fusionEnabled = false;

        InfoReader.loadSettings();

        assertEquals("Made-up Mall", AppConfig.prefix);
        assertEquals("TestEngine", AppConfig.engineTag);
        assertEquals(Arrays.asList("F1", "F2", "F3"), AppConfig.siteNames);
        assertEquals(2f, AppConfig.siteScales.get("F3"), 0);
        assertEquals(12, LocalizationParams.topPositionCount);
        assertEquals(2500, LocalizationParams.timeoutMs, 0);
        assertEquals(-1, LocalizationParams.adaptiveScanPeriod); // adaptive_scan_period 0
        assertEquals(0.45, LocalizationParams.lowpassAlpha, 0);
        assertEquals(0.6, FilterParams.walkingStdThreshold, 0);
        assertTrue(FilterParams.useFilter);
        assertEquals(2f, HeatmapFiles.magneticReferenceSpacing, 0);
        assertEquals(2, HeatmapFiles.neighborCount);
        assertEquals(0.55f, SignalParams.bigClusterPercentage, 0);
        assertEquals(3f, SignalParams.defaultErrorRange, 0);
        // fusionEnabled was set false before loading, so this passing shows the file itself turns
        // it on, unlike the keys above.
        assertTrue(SignalParams.fusionEnabled);

        // Shops sorted case-sensitively, positions read as ints.
        assertEquals("Zoo", AppConfig.shops.get(0).name);
        assertEquals(new GeoPoint(12, 18, "F1"), AppConfig.shops.get(1).location);

        // Connection points per floor, and the lift between F1 and F2.
        assertEquals(Collections.singletonMap("F1", Arrays.asList(new GeoPoint(5, 5, "F1"),
                new GeoPoint(95, 95, "F1"))), AppConfig.siteBoundaries);
        assertEquals(1, AppConfig.floorSwitchLinks.size());
        Link lift = AppConfig.floorSwitchLinks.get(0);
        assertEquals(new GeoPoint(5, 5, "F1"), lift.from);
        assertEquals(new GeoPoint(50, 52, "F2"), lift.to);
        assertEquals(8, lift.weight, 0);

        // Every floor gets a candidate list; a floor not in floors is added when named.
        assertEquals(3, AppConfig.siteCandidates.get("F1").get(0).size());
        assertTrue(AppConfig.siteCandidates.get("F2").isEmpty());
        assertEquals(1, AppConfig.siteCandidates.get("F9").size());

        assertTrue(InfoReader.isSettingsValid());
    }

    @Test
    public void missingScaleStopsLoadingThere() throws Exception {
        TestVenue.use("broken");
        // These values are expected to survive, which shows that the keys that would replace them
        // are read after the failing scale.
        AppConfig.engineTag = "JaMapEngine";
        HeatmapFiles.neighborCount = 7;
        // Cleared so that shops left from the other test cannot make the emptiness check below
        // pass or fail.
        AppConfig.shops.clear();

        InfoReader.loadSettings();

        // F2 has no scale: what came before is loaded, magnetic and shops are not.
        assertEquals("Broken Mall", AppConfig.prefix);
        assertEquals("JaMapEngine", AppConfig.engineTag);
        assertEquals(Arrays.asList("F1", "F2"), AppConfig.siteNames);
        assertEquals(Collections.singletonMap("F1", 0.5f), AppConfig.siteScales);
        assertEquals(7, HeatmapFiles.neighborCount);
        assertTrue(AppConfig.shops.isEmpty());
        // This is the same check Client.Configure uses to refuse a project.
        assertFalse(InfoReader.isSettingsValid());
    }
}
