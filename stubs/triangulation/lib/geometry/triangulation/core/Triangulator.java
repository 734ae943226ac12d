// Stand-in for the renamed triangulation library that app.wifi.AreaDensity calls: hands the
// Delaunay triangulation on to JTS.
package lib.geometry.triangulation.core;

import java.util.ArrayList;
import java.util.List;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;

public class Triangulator {
    private final List<Point2D> points;
    private final List<Triangle> triangles = new ArrayList<>();

    public Triangulator(List<Point2D> points) {
        this.points = points;
    }

    public void triangulate() throws TriangulationException {
        if (points.size() < 3) {
            throw new TriangulationException("fewer than 3 points");
        }
        List<Coordinate> coordinates = new ArrayList<>();
        for (Point2D point : points) {
            coordinates.add(new Coordinate(point.x, point.y));
        }
        DelaunayTriangulationBuilder builder = new DelaunayTriangulationBuilder();
        builder.setSites(coordinates);
        Geometry result = builder.getTriangles(new GeometryFactory());
        triangles.clear();
        for (int i = 0; i < result.getNumGeometries(); i++) {
            Coordinate[] c = result.getGeometryN(i).getCoordinates();
            triangles.add(new Triangle(new Point2D(c[0].x, c[0].y), new Point2D(c[1].x, c[1].y),
                    new Point2D(c[2].x, c[2].y)));
        }
    }

    public List<Triangle> getTriangles() {
        return triangles;
    }
}
