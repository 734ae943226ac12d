// Stand-in for the Delaunay triangulation library io.github.jdiemke.triangulation
// (jdiemke/delaunay-triangulator) that app.wifi.AreaDensity calls: a triangle.
package io.github.jdiemke.triangulation;

public class Triangle2D {
    public final Vector2D a;
    public final Vector2D b;
    public final Vector2D c;

    public Triangle2D(Vector2D a, Vector2D b, Vector2D c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
