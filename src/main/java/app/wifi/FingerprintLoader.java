/*
 * Builds the reference fingerprints for every configured site from that site's text file, one scan
 * per line. Each scan holds the site name as its label, a location named after the site, and its
 * Wi-Fi readings. The result maps each site name to that site's batch, and WifiLocator merges the
 * batches into one list.
 */
package app.wifi;

import app.common.AppConfig;
import app.common.GeoPoint;
import app.common.LineFileReader;
import app.wifi.model.ScanBatch;
import app.wifi.model.ScanRecord;
import app.wifi.model.WifiReading;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.lang.Math.abs;

public class FingerprintLoader {
    public static Map<String, ScanBatch> loadFingerprints() throws Exception {
        Map<String, ScanBatch> result = new HashMap<>();
        for (String siteName: AppConfig.siteNames) {
            String fingerprintFilepath = AppConfig.localizationParams.fingerprintFilePath(siteName);
            ScanBatch reference = new ScanBatch();
            LineFileReader reader = new LineFileReader(fingerprintFilepath, LineFileReader.AccessMode.read);
            List<String> lines = reader.readLines();
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                // Each line is space separated: first a comma pair for the two coordinates, then
                // one BSSID,strength pair per reading. A blank or malformed line throws and aborts
                // the whole load, because nothing here catches parse errors.
                String[] segments = line.split(" ");
                String[] latlon = segments[0].split(",");
                GeoPoint pt = new GeoPoint(Double.parseDouble(latlon[0]), Double.parseDouble(latlon[1]));
                pt.setName(siteName);
                ScanRecord scan = new ScanRecord();
                scan.location = pt;
                scan.label = siteName;
                for (int j = 1; j < segments.length; j++) {
                    String[] p = segments[j].split(",");
                    String bssid = MacUtils.normalizeMac(p[0]);
                    // Locally administered addresses are dropped, and so are readings whose
                    // strength is zero within 1e-6.
                    if (MacUtils.isLocallyAdministered(bssid))
                        continue;
                    double wifiPower = Double.parseDouble(p[1]);
                    if (abs(wifiPower - 0.0) < 1e-6)
                        continue;
                    scan.addReading(new WifiReading(bssid, wifiPower));
                }
                // A line left with no readings after filtering adds no scan.
                if (!scan.isEmpty()) {
                    reference.addScan(scan);
                }
            }
            // A site name listed twice is loaded twice, and the later batch replaces the earlier
            // one.
            result.put(siteName, reference);
        }
        return result;
    }
}
