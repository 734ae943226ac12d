// Stand-in for the Delaunay triangulation library io.github.jdiemke.triangulation
// (jdiemke/delaunay-triangulator) that app.wifi.AreaDensity calls: a point.
package io.github.jdiemke.triangulation;

public class Vector2D {
    public final double x;
    public final double y;

    public Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
