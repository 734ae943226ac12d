package app.wifi;

import android.app.Application;

import app.TestVenue;
import app.common.AppConfig.LocalizationParams;
import app.common.GeoPoint;
import app.wifi.model.ScanBatch;
import app.wifi.model.ScanRecord;
import app.wifi.model.WifiReading;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Fingerprints in src/test/resources/engine/venue/WifiData: F1 has APs 0a-0d, F2 21-24, F3 31-32,
 * all at -10 dB. A scan of n equal APs sharing m with a reference scores sqrt(m/n).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the engine needs no app of its own
public class WifiLocatorTest {

    @Before
    public void setUp() throws Exception {
        TestVenue.use("venue", "F1", "F2", "F3");
        LocalizationParams.lowpassAlpha = 0; // no low-pass memory: each scan is scored on its own
        LocalizationParams.boostFactorOneFloor = 0.8;
        LocalizationParams.boostFactorMultiFloor = 0.5;
        LocalizationParams.changeFloorThreshold = 0.6;
        LocalizationParams.kNeighbors = 2;
        LocalizationParams.topPositionCount = 15;
        LocalizationParams.epsilon = 1e-3;
        LocalizationParams.offset = 0;
    }

    @Test
    public void loaderKeepsUsableReadingsOnly() throws Exception {
        Map<String, ScanBatch> batches = FingerprintLoader.loadFingerprints();
        List<ScanRecord> f1 = batches.get("F1").getScans();
        // The fourth line holds only a locally administered MAC and a 0 power: no scan.
        assertEquals(3, f1.size());
        assertEquals(Arrays.asList(ap("0a"), ap("0b"), ap("0c"), ap("0d")), bssids(f1.get(0)));
        assertEquals(Arrays.asList(ap("0a"), ap("0b"), ap("0c")), bssids(f1.get(1))); // 02:... left out
        assertEquals(Arrays.asList(ap("0a"), ap("0b")), bssids(f1.get(2))); // power 0 left out
        assertEquals(-10, f1.get(0).readings.get(0).getStrength(), 0);
        assertEquals(new GeoPoint(20, 10, "F1"), f1.get(1).location);
        assertEquals("F1", f1.get(1).label);
        assertEquals(2, batches.get("F3").getScans().size());
    }

    @Test
    public void locateMovesSiteOnlyWhenOneDominates() {
        WifiLocator locator = new WifiLocator();

        // The unknown AP 99 is dropped, so F1's references match 4, 3 and 2 of 4 APs.
        WifiLocator.LocationResult result = locator.locate(scan("0a", "0b", "0c", "0d", "99"));
        assertEquals("F1", result.siteName);
        assertEquals(Arrays.asList(new GeoPoint(10, 10, "F1"), new GeoPoint(20, 10, "F1"),
                new GeoPoint(10, 20, "F1")), result.points);
        // Summed similarities over the triangle's area 50.
        assertEquals((1 + Math.sqrt(0.75) + Math.sqrt(0.5)) / 50, result.residual, 1e-9);

        // F2 leads with (sqrt(4/5) + sqrt(2/5)) * B = 1.222 against F1's 2 * sqrt(1/5) = 0.894,
        // but holds less than D of the total 2.116: the site stays F1.
        result = locator.locate(scan("0a", "21", "22", "23", "24"));
        assertEquals("F1", result.siteName);
        assertEquals(3, result.points.size());

        // F2 and F3 both raw 2 * sqrt(1/2); from F1, adjacent F2 costs B (1.131), F3 costs C
        // (0.707), and F2 now holds more than D of the total.
        result = locator.locate(scan("21", "22", "31", "32"));
        assertEquals("F2", result.siteName);
        assertEquals(Arrays.asList(new GeoPoint(50, 50, "F2"), new GeoPoint(60, 50, "F2")), result.points);

        // Only unknown APs: every score is 0, the empty result.
        result = locator.locate(scan("99"));
        assertNull(result.siteName);
        assertTrue(result.points.isEmpty());
        assertEquals(0, result.residual, 0);
    }

    private static String ap(String suffix) {
        return "0000000000" + suffix;
    }

    private static ScanRecord scan(String... suffixes) {
        ScanRecord scan = new ScanRecord();
        for (String suffix : suffixes) {
            scan.addReading(new WifiReading(ap(suffix), -10));
        }
        return scan;
    }

    private static List<String> bssids(ScanRecord scan) {
        List<String> result = new ArrayList<>();
        for (WifiReading reading : scan.readings) {
            result.add(reading.getBssid());
        }
        return result;
    }
}
