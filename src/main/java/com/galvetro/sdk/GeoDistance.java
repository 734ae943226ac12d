/*
 * Computes the distance in meters from a point to a polygon. The result is 0 when Turf reports the
 * point inside; otherwise it is the smallest distance to any edge of any of the polygon's rings.
 * distanceToSegment handles each edge: it projects the point onto the segment in plain
 * longitude/latitude degrees, then measures the geodesic distance to that foot with Turf.
 */
package com.galvetro.sdk;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.turf.TurfJoins;
import com.mapbox.turf.TurfMeasurement;

import java.util.List;

class GeoDistance {

    /**
     * Returns the distance from a point to the boundary of a polygon in meters,
     * or 0 when the point lies inside the polygon.
     */
    static double distanceToPolygon(Point point, Polygon polygon) {
        if (TurfJoins.inside(point, polygon)) {
            return 0;
        }

        // Stays at positive infinity if no ring has two consecutive non-null points, so a polygon
        // without edges yields infinity, not 0.
        double minDistance = Double.POSITIVE_INFINITY;

        for (List<Point> ring : polygon.coordinates()) {
            // Find min distance to ring
            Point prev, current;
            prev = null;

            // Each pair of consecutive points forms an edge. The edge from last back to first is
            // measured only if the ring repeats its first point at the end, as GeoJSON rings do.
            for (Point next : ring) {
                if (prev != null && next != null) {
                    double distance = distanceToSegment(point, prev, next);
                    minDistance = Math.min(minDistance, distance);
                }
                prev = next;
            }
        }

        return minDistance;
    }

    static double distanceToSegment(Point startPoint, Point endPoint1, Point endPoint2) {
        double w1 = endPoint2.longitude() - endPoint1.longitude();
        double w2 = endPoint2.latitude() - endPoint1.latitude();
        double x = startPoint.longitude() - endPoint1.longitude();
        double y = startPoint.latitude() - endPoint1.latitude();
        // c1 is the dot product of the point vector and the segment vector; c1 <= 0 means the
        // nearest spot is endPoint1. Example: segment (0,0)->(2,0) and point (-1,1) give c1 = -2,
        // so the distance to endPoint1 is returned.
        double c1 = dotProduct(x, y, w1, w2);
        if (c1 <= 0) {
            return TurfMeasurement.distance(startPoint, endPoint1, "meters");
        }

        // c2 is the squared segment length. c1 >= c2 means the projection lies past endPoint2,
        // e.g. point (3,1) gives c1 = 6 >= c2 = 4.
        double c2 = dotProduct(w1, w2, w1, w2);
        if (c2 <= c1) {
            return TurfMeasurement.distance(startPoint, endPoint2, "meters");
        }

        // b lies strictly between 0 and 1 and is the fraction along the segment. For point (1,1),
        // b = 2/4 = 0.5, giving the foot (1,0).
        double  b = c1 / c2;
        double pointX = endPoint1.longitude() + b * w1;
        double pointY = endPoint1.latitude() + b * w2;
        return TurfMeasurement.distance(startPoint, Point.fromLngLat(pointX, pointY), "meters");
    }

    private static double dotProduct(double u1, double u2, double v1, double v2) {
        return u1 * v1 + u2 * v2;
    }

}
