package com.galvetro.sdk;

import java.util.Iterator;
import java.util.List;

/**
 * Utility class to check if a point is inside a given polygon.
 * Points are lon, lat,  (as in x, y)
 * Polygon array is [lon0, lat0, lon1, lat1, ..., lonN, latN]
 */
class PolygonUtils {
    private final static double epsilonCoordinate = 0.000001f;

    /**
     * A size of 2 is a point and 4 is a segment. Anything longer is a ring closed from the last
     * vertex back to the first. An odd size throws NoSuchElementException when a latitude is
     * missing.
     */
    public static boolean containsPoint(double lon, double lat, List<Double> polygon) {
        //No polygon can't contain ...
        if (polygon == null) {
            return false;
        }

        // Empty polygon can't contain ...
        if (polygon.size() == 0) {
            return false;
        }

        // Single point
        if (polygon.size() == 2) {
            double lon0 = polygon.get(0).doubleValue();
            double lat0 = polygon.get(1).doubleValue();

            //This point
            if (Math.abs(lon - lon0) < epsilonCoordinate &&
                Math.abs(lat - lat0) < epsilonCoordinate) {
                return true;
            }

            //Not this point
            return false;
        }

        // One-dimensional set ("line")
        if (polygon.size() == 4) {
            return isOnSegment(
                    lon, lat,
                    polygon.get(0), polygon.get(1),
                    polygon.get(2), polygon.get(3)
            );
        }

        // Ray Casting algorithm
        int count = 0;
        Iterator<Double> iterator = polygon.iterator();
        double prevX = iterator.next();
        double prevY = iterator.next();
        boolean done = false;

        while (!done) {
            double xStart = prevX, yStart = prevY, xEnd;
            double yEnd;

            if (iterator.hasNext()) {
                xEnd = iterator.next();
                yEnd = iterator.next();
            } else {
                // If the list already repeats the first vertex at its end, this closing edge has
                // zero length and never counts.
                xEnd = polygon.get(0); //get first
                yEnd = polygon.get(1); //get second
                done = true;
            }

            // Half-open test, start at or below lat and end above it, so a vertex exactly at the
            // point's latitude is counted once.
            if (yStart <= lat) {
                if (yEnd > lat) {
                    if (orientation(xStart, yStart, xEnd, yEnd, lon, lat) > 0) {
                        count++; // Upward crossing
                    }
                }
            } else {
                if (yEnd <= lat) {
                    if (orientation(xStart, yStart, xEnd, yEnd, lon, lat) < 0) {
                        count--; // Downward crossing
                    }
                }
            }

            //next start is this end
            prevX = xEnd;
            prevY = yEnd;
        }

        return count != 0;
    }

    public static boolean isOnSegment(double px, double py, double p1x, double p1y, double p2x, double p2y) {
        if (orientation(p1x, p1y, p2x, p2y, px, py) != 0) {
            return false;
        }

        // Projects the point onto the segment. p1 itself passes, but points within epsilon of p2,
        // and p2 itself, return false.
        double dotProduct = (px - p1x) * (p2x - p1x) + (py - p1y) * (p2y - p1y);
        if (dotProduct <= -epsilonCoordinate) {
            return false;
        }

        double squaredLength = (p2x - p1x) * (p2x - p1x) + (p2y - p1y) * (p2y - p1y);
        if (dotProduct + epsilonCoordinate >= squaredLength) {
            return false;
        }

        return true;
    }

    private static int orientation(double aX, double aY, double bX, double bY, double cX, double cY) {
        // Cross product of a→b and a→c. For example, a(0,0), b(1,0), c(0,1) gives 1.
        double val = (bX - aX) * (cY - aY) - (cX - aX) * (bY - aY);
        if (val > - epsilonCoordinate && val < epsilonCoordinate) {
            return 0;  //colinear
        }
        return (val <= -epsilonCoordinate) ? -1 : 1;  //counter-clockwise
    }
}
