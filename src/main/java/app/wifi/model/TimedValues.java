/*
 * A timestamp paired with an array of float values.
 */
package app.wifi.model;

public class TimedValues {

    public long timestamp;

    public float[] values;

}
