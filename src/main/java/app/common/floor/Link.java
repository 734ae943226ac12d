/*
 * A weighted link between two points: the two end points and the travel weight passed to the
 * constructor are kept as public fields.
 */
package app.common.floor;

import app.common.GeoPoint;

public class Link
{


    static {
        String[] allowedLinkType = new String[]{"lift", "escalator"};
    }

    public GeoPoint from;
    public GeoPoint to;
    public double weight;

    public Link (GeoPoint from, GeoPoint to, double weight, String sType, String ename){
        this.from = from;
        this.to = to;
        this.weight = weight;
    }
}
