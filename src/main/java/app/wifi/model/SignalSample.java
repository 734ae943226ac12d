/*
 * Timestamped float values. valueAt widens the element at index i to a double.
 */
package app.wifi.model;

public class SignalSample {
    public long timestamp;
    public float[] values;

    public double valueAt(int i){
        return values[i];
    }
}
