/*
 * Keeps only the readings younger than LocalizationParams.timeoutMs and stores them.
 * getRecentScans returns null until filterRecent runs.
 */
package app.wifi;

import android.os.SystemClock;

import app.common.AppConfig;
import app.wifi.model.ScanRecord;
import app.wifi.model.WifiReading;

public class ScanFilter {
    private ScanRecord recentScans = null;

    public void filterRecent(ScanRecord curr){
        long timeNow = SystemClock.elapsedRealtime();
        ScanRecord result = new ScanRecord();
        for(WifiReading wifireading : curr.readings){
            // The timestamp is divided by 1000 before it is compared with elapsedRealtime in
            // milliseconds. A timestamp of -1 becomes 0.
            long timestamp = wifireading.getTimestamp()/1000;
            if(timeNow - timestamp < AppConfig.LocalizationParams.timeoutMs){
                result.readings.add(wifireading);
            }
        }
        this.recentScans = result;
    }

    public ScanRecord getRecentScans() {
        return recentScans;
    }
}
