// Stand-in for the Delaunay triangulation library io.github.jdiemke.triangulation
// (jdiemke/delaunay-triangulator) that app.wifi.AreaDensity calls: hands the Delaunay
// triangulation on to JTS.
package io.github.jdiemke.triangulation;

import java.util.ArrayList;
import java.util.List;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;

public class DelaunayTriangulator {
    private final List<Vector2D> points;
    private final List<Triangle2D> triangles = new ArrayList<>();

    public DelaunayTriangulator(List<Vector2D> points) {
        this.points = points;
    }

    public void triangulate() throws NotEnoughPointsException {
        if (points.size() < 3) {
            throw new NotEnoughPointsException("fewer than 3 points");
        }
        List<Coordinate> coordinates = new ArrayList<>();
        for (Vector2D point : points) {
            coordinates.add(new Coordinate(point.x, point.y));
        }
        DelaunayTriangulationBuilder builder = new DelaunayTriangulationBuilder();
        builder.setSites(coordinates);
        Geometry result = builder.getTriangles(new GeometryFactory());
        triangles.clear();
        for (int i = 0; i < result.getNumGeometries(); i++) {
            Coordinate[] c = result.getGeometryN(i).getCoordinates();
            triangles.add(new Triangle2D(new Vector2D(c[0].x, c[0].y), new Vector2D(c[1].x, c[1].y),
                    new Vector2D(c[2].x, c[2].y)));
        }
    }

    public List<Triangle2D> getTriangles() {
        return triangles;
    }
}
