// Stand-in for the Delaunay triangulation library io.github.jdiemke.triangulation
// (jdiemke/delaunay-triangulator) that app.wifi.AreaDensity calls.
package io.github.jdiemke.triangulation;

public class NotEnoughPointsException extends Exception {
    public NotEnoughPointsException(String message) {
        super(message);
    }
}
