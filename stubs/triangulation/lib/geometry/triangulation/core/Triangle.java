// Stand-in for the renamed triangulation library that app.wifi.AreaDensity calls: a triangle.
package lib.geometry.triangulation.core;

public class Triangle {
    public final Point2D a;
    public final Point2D b;
    public final Point2D c;

    public Triangle(Point2D a, Point2D b, Point2D c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
