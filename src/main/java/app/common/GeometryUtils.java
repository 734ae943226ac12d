/*
 * Provides planar geometry and statistics helpers on GeoPoint coordinates. isInsidePolygon builds
 * on slope, sideOf and areCollinear: it rejects boundary points, then picks a test line through
 * the point and counts edge crossings on each side, while segmentsIntersect solves two line
 * equations directly.
 */
package app.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class GeometryUtils {

    public static double mean(List<Double> reals, int from, int to) {
        double value = 0.0;
        for (int i = from; i < to; i++) value += reals.get(i);
        // Averages the half-open range [from, to); an empty range divides 0.0 by zero and returns
        // NaN.
        value /= (to - from);
        return value;
    }

    public static double stdDev(List<Double> reals, int from, int to) {
        double mean = mean(reals, from, to);
        double s = 0.0;
        for (int i = from; i < to; i++) s += (reals.get(i) - mean) * (reals.get(i) - mean);
        // Divides by the count, giving the population deviation; for 1 and 3 the mean is 2, the
        // summed squares 2, and the result 1.
        s /= (to - from);
        return Math.sqrt(s);
    }

    public static double slope(GeoPoint pt0, GeoPoint pt1) {
        // Near-vertical pairs return NaN, which sideOf reads as a vertical line.
        if (Math.abs(pt0.getX() - pt1.getX()) < 1e-6) return Double.NaN;
        return (1.0 * (pt0.getY() - pt1.getY())) / (pt0.getX() - pt1.getX());
    }

    // pt0 是否落在线段 pt1-pt2 上
    public static boolean areCollinear(GeoPoint pt0, GeoPoint pt1, GeoPoint pt2) {
        double x1 = pt1.getX(), y1 = pt1.getY();
        double x0 = pt0.getX(), y0 = pt0.getY();
        double x2 = pt2.getX(), y2 = pt2.getY();

        // The expression is twice the signed area of triangle pt0, pt1, pt2, so zero means they
        // share a line; for pt1 (0,0), pt2 (2,2), pt0 (1,1) it is 0 and 1 lies in [0,2].
        if (Math.abs((x0 * y2 - y0 * x2) - (x1 * y2 - y1 * x2) + (x1 * y0 - y1 * x0)) < 1e-6) {
            if (Math.abs(x1 - x0) < 1e-6) return (y1 <= y0 && y0 <= y2) || (y2 <= y0 && y0 <= y1);
            return (x1 <= x0 && x0 <= x2) || (x2 <= x0 && x0 <= x1);
        }
        return false;
    }

    public static int sideOf(GeoPoint testPoint, GeoPoint basePoint, double k) {
        double value = Double.isNaN(k) ? testPoint.getX() - basePoint.getX() :
                testPoint.getY() - (k * (testPoint.getX() - basePoint.getX()) + basePoint.getY());
        // Sign of the test point's offset from the line through basePoint with slope k, or of its
        // x offset when k is NaN; base (0,0), k 1, test (1,2) gives 2 - 1, so 1.
        return Math.abs(value) < 1e-6 ? 0 : value < 0 ? -1 : 1;
    }

    // 点在边上视为不在多边形内；否则取一条过该点、不与任何边平行且不经过顶点的直线，
    // 两侧交点个数均为奇数时视为在多边形内
    public static boolean isInsidePolygon(List<GeoPoint> polygon, GeoPoint pos) {

        for (int i = 0; i < polygon.size(); i++) {
            if (areCollinear(pos, polygon.get(i), polygon.get((i + 1) % polygon.size()))) return false;
        }

        List<Double> slopes = new ArrayList<>();
        for (int i = 0; i < polygon.size(); i++) {
            double k = slope(polygon.get(i), polygon.get((i + 1) % polygon.size()));
            if (!Double.isNaN(k)) slopes.add(k);
        }

        // The test line starts at slope 0 and grows by a random step above 1e-6 until it is
        // parallel to no edge and passes through no vertex.
        double ray = 0;
        Random random = new Random();

        while (true) {
            boolean valid = true;
            for (double k : slopes) if (Math.abs(k - ray) < 1e-6) {
                valid = false;
                break;
            }
            if (valid) {

                for (int i = 0; i < polygon.size(); i++) {
                    if (sideOf(polygon.get(i), pos, ray) == 0) {
                        valid = false;
                        break;
                    }
                }

                if (valid) {
                    int numLeft = 0;
                    int numRight = 0;

                    for (int i = 0; i < polygon.size(); i++) {
                        GeoPoint pt0 = polygon.get(i), pt1 = polygon.get((i + 1) % polygon.size());
                        boolean positive0 = sideOf(polygon.get(i), pos, ray) > 0;
                        boolean positive1 = sideOf(polygon.get((i + 1) % polygon.size()), pos, ray) > 0;

                        // Only edges whose ends lie on opposite sides of the test line cross it,
                        // and since no vertex lies on it each crossing counts once.
                        if (positive0 && !positive1 || positive1 && !positive0) {
                            double k = slope(pt0, pt1);
                            // A vertical edge meets the test line at its own x. Square
                            // (0,0),(2,0),(2,2),(0,2) with pos (1,1) and slope 0.5 crosses at x 2
                            // and x 0, one on each side, so it is inside.
                            double x = Double.isNaN(k) ? pt0.getX() : ((-pt0.getX() * k + pt0.getY() + pos.getX() * ray - pos.getY()) / (ray - k));
                            if (pos.getX() < x) numLeft++;
                            else numRight++;
                        }
                    }

                    if (numLeft % 2 == 1 && numRight % 2 == 1) return true;
                    else return false;
                }
            }

            ray += random.nextDouble() + 1e-6;
        }
    }

    // 求两线段所在直线的交点，再检查交点是否同时落在两条线段的范围内
    public static boolean segmentsIntersect(GeoPoint pt0, GeoPoint pt1, GeoPoint pt2, GeoPoint pt3) {
        double a1, b1, c1, a2, b2, c2;

        if (Math.abs(pt0.getX() - pt1.getX()) < 1e-6) {
            b1 = 0;
            a1 = 1;
            c1 = a1 * pt0.getX() + b1 * pt0.getY();
        } else {
            a1 = (pt1.getY() - pt0.getY()) / (pt0.getX() - pt1.getX());
            b1 = 1;
            c1 = a1 * pt0.getX() + b1 * pt0.getY();
        }

        if (Math.abs(pt2.getX() - pt3.getX()) < 1e-6) {
            b2 = 0;
            a2 = 1;
            c2 = a2 * pt2.getX() + b2 * pt2.getY();
        } else {
            a2 = (pt3.getY() - pt2.getY()) / (pt2.getX() - pt3.getX());
            b2 = 1;
            c2 = a2 * pt2.getX() + b2 * pt2.getY();
        }

        double d = a1 * b2 - a2 * b1;
        // Parallel lines, including collinear overlapping segments, count as not intersecting.
        if (d == 0) return false;
        double x = (b2 * c1 - b1 * c2) / d;
        double y = (a1 * c2 - a2 * c1) / d;

        // (0,0)-(2,2) and (0,2)-(2,0) give lines -x+y=0 and x+y=2, meeting at (1,1), within both
        // segments' ranges.
        return Math.min(pt0.getX(), pt1.getX()) <= x && x <= Math.max(pt0.getX(), pt1.getX()) &&
                Math.min(pt0.getY(), pt1.getY()) <= y && y <= Math.max(pt0.getY(), pt1.getY()) &&
                Math.min(pt2.getX(), pt3.getX()) <= x && x <= Math.max(pt2.getX(), pt3.getX()) &&
                Math.min(pt2.getY(), pt3.getY()) <= y && y <= Math.max(pt2.getY(), pt3.getY());
    }
}
