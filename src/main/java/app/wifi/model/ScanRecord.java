/*
 * One scan's readings in insertion order, with an optional label and location that stay null until
 * set. readings starts empty, so isEmpty is true until addReading runs.
 */
package app.wifi.model;

import app.common.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ScanRecord {

    public String label;

    public GeoPoint location;

    public List<WifiReading> readings = new ArrayList<>();

    public void addReading(WifiReading reading){
        readings.add(reading);
    }

    @Override
    public String toString() {
        String result = "";
        for(WifiReading r : readings){
            // Each reading prints as "(bssid&strength&timestamp) "; no readings gives an empty
            // string.
            result += "("+ r.getBssid() + "&" + r.getStrength() + "&" + r.getTimestamp() + ") ";
        }
        return result;
    }

    public boolean isEmpty(){
        return readings.isEmpty();
    }
}
