package wherami.lbs.sdk.data;

/**
 * A position the engine reports: areaId is the engine's site (floor) name, x and y are in that
 * site's coordinates.
 */
public class Location {
    public String areaId;
    public double x;
    public double y;

    public Location(String areaId, double x, double y) {
        this.areaId = areaId;
        this.x = x;
        this.y = y;
    }
}
