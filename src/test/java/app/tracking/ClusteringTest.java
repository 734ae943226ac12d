package app.tracking;

import app.common.GeoPoint;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;

public class ClusteringTest {

    @Test
    public void clustersCoreAndBorderPointsAndLeavesNoiseOut() {
        List<GeoPoint> points = Arrays.asList(
                // Each of these has all four within 1.5, itself included: core.
                new GeoPoint(0, 0), new GeoPoint(1, 0), new GeoPoint(0, 1), new GeoPoint(1, 1),
                // Exactly 1.5 from (1, 1) only: border.
                new GeoPoint(2.5, 1),
                // Alone: noise.
                new GeoPoint(10, 10),
                new GeoPoint(20, 20), new GeoPoint(21, 20), new GeoPoint(20, 21), new GeoPoint(21, 21));

        assertEquals(Arrays.asList(set(0, 1, 2, 3, 4), set(6, 7, 8, 9)), Clustering.cluster(points, 1.5, 4));
        // Needing 5, only (1, 1) is core; its neighbours join it, the far group forms no cluster.
        assertEquals(Collections.singletonList(set(0, 1, 2, 3, 4)), Clustering.cluster(points, 1.5, 5));
    }

    private static Set<Integer> set(Integer... indexes) {
        return new HashSet<>(Arrays.asList(indexes));
    }
}
