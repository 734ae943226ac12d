/*
 * Turns a set of matched positions into a density: their summed scores divided by the area that
 * their Delaunay triangulation covers.
 */
package app.wifi;

import android.util.Log;

import app.common.GeoPoint;
import io.github.jdiemke.triangulation.DelaunayTriangulator;
import io.github.jdiemke.triangulation.NotEnoughPointsException;
import io.github.jdiemke.triangulation.Triangle2D;
import io.github.jdiemke.triangulation.Vector2D;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static java.lang.Math.abs;

public class AreaDensity {
    public static double computeDensity(List<GeoPoint> positions, Map<GeoPoint, Double> scores) {
        List<Vector2D> points = new ArrayList<Vector2D>();
        double scoreSum = 0;
        for (GeoPoint point: positions) {
            points.add(new Vector2D(point.getX(), point.getY()));
            try {
                // A position with no score makes the unboxing throw; the error is logged and that
                // position adds nothing to the sum.
                scoreSum += scores.get(point);
            } catch (NullPointerException ex) {
                Log.e("AAA", "Calc: ", ex);
            }
        }
        DelaunayTriangulator triangulator = new DelaunayTriangulator(points);
        double areaSum = 0.0;
        try {
            // Each triangle's area comes from the shoelace formula, and together the triangles
            // cover the points' convex hull.
            triangulator.triangulate();
            for (Triangle2D tri : triangulator.getTriangles()) {
                double area = 0.5 * abs(tri.a.x * ((tri.b.y - tri.c.y)) + tri.b.x * (tri.c.y - tri.a.y) + tri.c.x * ((tri.a.y - tri.b.y)));
                areaSum += area;
            }
        } catch (NotEnoughPointsException ex) {
            return 0.0;
        }
        // A zero total area also returns zero rather than dividing by it.
        if (areaSum == 0) {
            return 0.0;
        }
        // Example: corners (0,0), (2,0) and (0,2), each scored 0.5, give an area of 2 and a
        // density of 0.75.
        return scoreSum / areaSum;
    }
}
