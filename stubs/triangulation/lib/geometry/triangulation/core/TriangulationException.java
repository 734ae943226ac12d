// Stand-in for the renamed triangulation library that app.wifi.AreaDensity calls.
package lib.geometry.triangulation.core;

public class TriangulationException extends Exception {
    public TriangulationException(String message) {
        super(message);
    }
}
