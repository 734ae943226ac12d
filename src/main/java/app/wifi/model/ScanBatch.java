/*
 * An ordered list of scans. getScans returns the live list, so changes made through it alter the
 * batch.
 */
package app.wifi.model;

import java.util.ArrayList;
import java.util.List;

public class ScanBatch {
    List<ScanRecord> scans = new ArrayList<ScanRecord>();

    public List<ScanRecord> getScans(){
        return this.scans;
    }

    public void addScan(ScanRecord record){
        scans.add(record);
    }
}
