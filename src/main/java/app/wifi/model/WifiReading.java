/*
 * One access-point reading made of BSSID, signal strength and timestamp, with no setters after
 * construction.
 */
package app.wifi.model;

public class WifiReading {
    private String bssid;
    private double strength;
    private long timestamp;

    /**
     * The two-argument form sets the timestamp to -1.
     */
    public WifiReading(String bssid, double strength){
        this.strength = strength;
        this.bssid = bssid;
        timestamp = -1;
    }

    public String getBssid() {
        return bssid;
    }

    public double getStrength() {
        return strength;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public WifiReading(String bssid, double strength, long timestamp)
    {
        this.bssid = bssid;
        this.strength = strength;
        this.timestamp = timestamp;
    }
}
