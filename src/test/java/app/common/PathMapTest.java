package app.common;

import android.app.Application;

import app.TestVenue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * F1: the hall (0,0)-(100,100) as out-constraint, the pillar (40,40)-(60,60) as in-constraint,
 * and an in-constraint file with a malformed line, which is skipped. F2 and F3 have no
 * constraint folders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the engine needs no app of its own
public class PathMapTest {

    @Before
    public void setUp() throws Exception {
        TestVenue.use("venue", "F1", "F2", "F3");
        PathMap.loadPaths();
    }

    @Test
    public void loadsPolygonsPerFloor() {
        assertEquals(Arrays.asList(Arrays.asList(new GeoPoint(0, 0), new GeoPoint(100, 0),
                new GeoPoint(100, 100), new GeoPoint(0, 100))), PathMap.primaryPaths.get("F1"));
        assertEquals(1, PathMap.secondaryPaths.get("F1").size());
        assertEquals(new GeoPoint(60, 60), PathMap.secondaryPaths.get("F1").get(0).get(2));
        assertTrue(PathMap.primaryPaths.get("F2").isEmpty());
        assertTrue(PathMap.secondaryPaths.get("F3").isEmpty());
    }

    @Test
    public void snapsIntoTheWalkableArea() {
        GeoPoint free = new GeoPoint(20, 20, "F1");
        assertSame(free, PathMap.snapToPath(free));
        // In the pillar: across its nearest edge (x = 40, 5 away) and 9 beyond.
        assertEquals(new GeoPoint(31, 50, "F1"), PathMap.snapToPath(new GeoPoint(45, 50, "F1")));
        // Outside the hall: across its nearest edge (x = 100, 10 away) and 9 inside.
        assertEquals(new GeoPoint(91, 50, "F1"), PathMap.snapToPath(new GeoPoint(110, 50, "F1")));
    }

    @Test
    public void isOffPathOnlyInTheHallOutsideThePillar() {
        assertTrue(PathMap.isOffPath(new GeoPoint(20, 20, "F1"), "F1"));
        assertFalse(PathMap.isOffPath(new GeoPoint(45, 50, "F1"), "F1"));
        assertFalse(PathMap.isOffPath(new GeoPoint(110, 50, "F1"), "F1"));
    }
}
