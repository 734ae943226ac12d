/*
 * Represents a named 2-D point with an optional description that can travel through Android
 * Parcels. Coordinates default to NaN, so a point built without them is invalid until setX and
 * setY are called; scale and plus return new unnamed points.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

public class GeoPoint implements Parcelable {
    private double x = Double.NaN, y = Double.NaN;
    private String name = "", description = "";

    public boolean isInvalid() {
        return Double.isNaN(x) || Double.isNaN(y);
    }

    public boolean hasNoName() {
        return name.equals("");
    }

    public boolean isInvalidOrNoName() {
        return isInvalid() || hasNoName();
    }

    @Override
    public Object clone() {
        return copy();
    }

    public double getY() {
        return y;
    }

    public double getX() {
        return x;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) return false;
        if (!(object instanceof GeoPoint)) return false;
        GeoPoint anotherPoint = (GeoPoint) object;
        // Coordinates use exact comparison and NaN never equals itself, so two invalid points are
        // never equal; description is not compared.
        if (x != anotherPoint.x ||
                y != anotherPoint.y ||
                !name.equals(anotherPoint.name)) return false;
        return true;
    }

    public String getName() {
        return name;
    }

    public GeoPoint copy() {
        return new GeoPoint(x, y, name, description);
    }

    @Override
    public int hashCode() {
        // Hashes the text from toString, which rounds coordinates to five decimals.
        return this.toString().hashCode();
    }

    @Override
    public String toString() {
        return String.format("(%.5f,%.5f,%s,%s)", x, y, name, description);
    }

    public static final Parcelable.Creator <GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
        @Override
        public GeoPoint createFromParcel(Parcel parcel) {
            return new GeoPoint(parcel);
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reading order in the private Parcel constructor: x, y,
        // name, description.
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeString(name);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public GeoPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setX(double x) {
        this.x = x;
    }

    public GeoPoint scale(double r) {
        // Name and description are dropped; (1,2) scaled by 3 gives the unnamed (3,6).
        return new GeoPoint(x * r, y * r);
    }

    public void setName(String name) {
        this.name = name;
    }

    public double distanceTo(GeoPoint anotherPoint) {
        double dx = this.x - anotherPoint.x;
        double dy = this.y - anotherPoint.y;
        // Euclidean distance; from (0,0) to (3,4) it is 5.
        return Math.sqrt(dx * dx + dy * dy);
    }

    public GeoPoint plus(GeoPoint anotherPoint) {
        return new GeoPoint(x + anotherPoint.x, y + anotherPoint.y);
    }

    public GeoPoint(double x, double y, String name) {
        this.x = x;
        this.y = y;
        this.name = name;
    }

    public GeoPoint(double x, double y, String name, String description) {
        this.x = x;
        this.y = y;
        this.name = name;
        this.description = description;
    }

    /**
     * Leaves x and y as NaN, so isInvalid is true until both are set.
     */
    public GeoPoint(String name) {
        this.name = name;
    }

    public GeoPoint() {

    }

    private GeoPoint(Parcel dest) {
        this.x = dest.readDouble();
        this.y = dest.readDouble();
        this.name = dest.readString();
        this.description = dest.readString();
    }
}
