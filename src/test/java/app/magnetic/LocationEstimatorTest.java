package app.magnetic;

import app.TestVenue;
import app.common.AppConfig.HeatmapFiles;
import app.common.GeoPoint;
import app.wifi.model.PositionFix;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * Heatmap (engine/venue/MagData/Heatmap): samples 0 (10,0,0) at (1,1) and 1 (0,10,0) at (2,2) on
 * F1, 2 (0,0,10) at (3,3) and 3 (10,0,1) at (4,4) on F2, 4 (-10,-10,-10) at (5,5) on F3.
 * Neighbours: 0:{0,1} 1:{1,2} 2:{2,3} 3:{3,2} 4:{} (an empty line).
 */
public class LocationEstimatorTest {

    @Test
    public void ranksByNeighbourhoodWeightTimesSimilarity() throws Exception {
        TestVenue.use("venue", "F1", "F2", "F3");
        HeatmapFiles.neighborCount = 2;
        LocationEstimator estimator = new LocationEstimator();

        // Equal to sample 0 (similarity 1); sample 3 is 1 away (1/2), samples 1 and 2 sqrt(200).
        estimator.applySample(new PositionFix(10, 0, 0, null));
        assertTop(estimator.topLocationsByLabel(), Arrays.asList(new GeoPoint(1, 1, "F1")),
                Arrays.asList(new GeoPoint(4, 4, "F2")));

        // Equal to sample 2. Sample 3 (1/14.45) is a little closer than 0 (1/15.14), but 0's
        // neighbourhood holds weight 1 and 3's only 1/2.
        estimator.applySample(new PositionFix(0, 0, 10, null));
        assertTop(estimator.topLocationsByLabel(), Arrays.asList(new GeoPoint(1, 1, "F1")),
                Arrays.asList(new GeoPoint(3, 3, "F2")));

        // After a reset the similarity alone ranks: samples 2 and 3.
        estimator.resetWeights();
        estimator.applySample(new PositionFix(0, 0, 10, null));
        assertTop(estimator.topLocationsByLabel(), Arrays.<GeoPoint>asList(),
                Arrays.asList(new GeoPoint(3, 3, "F2"), new GeoPoint(4, 4, "F2")));
    }

    private static void assertTop(Map<String, List<GeoPoint>> top, List<GeoPoint> f1, List<GeoPoint> f2) {
        assertEquals(new HashSet<>(f1), new HashSet<>(top.get("F1")));
        assertEquals(new HashSet<>(f2), new HashSet<>(top.get("F2")));
        assertEquals(f1.size() + f2.size(), top.get("F1").size() + top.get("F2").size());
        assertEquals(0, top.get("F3").size());
    }
}
