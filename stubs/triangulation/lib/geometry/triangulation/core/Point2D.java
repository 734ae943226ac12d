// Stand-in for the renamed triangulation library that app.wifi.AreaDensity calls: a point.
package lib.geometry.triangulation.core;

public class Point2D {
    public final double x;
    public final double y;

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
