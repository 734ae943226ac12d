/*
 * Runs periodic Wi-Fi scanning and turns the results into locations. A background ScanLoop keeps
 * requesting scans every scanDelay milliseconds. The scan-results receiver converts each accepted
 * result set into a ScanRecord and queues it under lock. Each PeriodicTask update drains that
 * queue, passes the scans through the ScanFilter, locates the combined scan with WifiLocator and
 * hands the result to every listener. A local broadcast can change the scan delay while scanning
 * runs.
 */
package app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.AppConfig;
import app.tracking.PeriodicTask;
import app.wifi.model.ScanRecord;
import app.wifi.model.WifiReading;

import java.util.ArrayList;
import java.util.List;

public class WifiScanner extends PeriodicTask {
    /**
     * The delay restored on each start and whenever a requested rate is too small.
     */
    private final int defaultRate;
    /**
     * Milliseconds that the scan loop sleeps between scan requests.
     */
    private int scanDelay;
    private WifiManager wifiManager;
    private ScanResultReceiver scanReceiver;
    private ScanLoop scanTask = null;
    /**
     * Guards start and pause against repeated calls and makes the results receiver ignore
     * broadcasts after a pause.
     */
    private boolean scanning = false;
    private final Object lock = new Object();
    private List<ScanRecord> pendingScans = new ArrayList<>();
    private ScanFilter aggregator = new ScanFilter();
    private List<ResultListener> listeners = new ArrayList<ResultListener>();
    private WifiLocator locator;
    /**
     * elapsedRealtime of the last accepted result set, or -1 after start so the first one is
     * always accepted.
     */
    private long lastScanTime = -1;
    private Context context;
    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String request = intent.getStringExtra("request");
            if (request == null) return;
            // Honoured only above API 27. A rate of 1000 or less, or a missing extra read as -1,
            // restores defaultRate. For example, 1500 sets a 1.5 s delay and 800 restores the
            // default.
            if (request.equals("putTempAdaptiveRate") && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O_MR1) {
                int req = intent.getIntExtra("tempAdaptiveRate", -1);
                if (req <= 1000) {
                    scanDelay = defaultRate;
                } else {
                    scanDelay = req;
                }
            }
        }
    };

    public WifiScanner(Context context) {
        super(100);
        this.context = context;
        defaultRate = chooseScanRate(-1);
        // Constructing the locator loads every fingerprint file right here, in the constructor.
        locator = new WifiLocator();
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        scanReceiver = new ScanResultReceiver();
    }

    @Override
    public void pause() {
        if (!scanning)
            return;
        scanning = false;
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(requestReceiver);
        super.pause();
        this.context.unregisterReceiver(scanReceiver);
        scanTask.stop();
        scanTask = null;
    }

    @Override
    public void stop() {
        pause();
        super.stop();
    }

    @Override
    protected void update() {
        List<ScanRecord> nb;
        // Swapping the list keeps the lock short; scans that arrive meanwhile wait for the next
        // update.
        synchronized (lock) {
            nb = pendingScans;
            pendingScans = new ArrayList<>();
        }

        if (nb == null || nb.isEmpty()) {
            return;
        }

        // Every scan goes through the ScanFilter in arrival order; only the combined record is
        // located, and only when it has readings.
        for (ScanRecord scan : nb) {
            aggregator.filterRecent(scan);
        }
        ScanRecord recent = aggregator.getRecentScans();

        if (recent != null && (recent == null || recent.readings.size() != 0)) {

            WifiLocator.LocationResult result = locator.locate(recent);
            for (ResultListener listener : listeners) {
                listener.onResult(result);
            }
        }
    }

    @Override
    public void start() {
        if (scanning)
            return;
        scanning = true;
        synchronized (lock) {
            pendingScans.clear();
        }
        scanDelay = defaultRate;
        lastScanTime = -1;
        // A new ScanLoop is created for each start, because a stopped one never runs again.
        scanTask = new ScanLoop();
        new Thread(scanTask).start();
        this.context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(requestReceiver, new IntentFilter("mtrec.indoorengine"));
        super.start();
    }

    /**
     * Uses the given delay in milliseconds when it is above 1000, and otherwise the configured or
     * built-in default.
     */
    public WifiScanner(Context context, int scanDelay) {
        super(100);
        this.context = context;
        defaultRate = chooseScanRate(scanDelay);
        locator = new WifiLocator();
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        scanReceiver = new ScanResultReceiver();
    }

    public void addListener(ResultListener listener) {
        listeners.add(listener);
    }

    /**
     * On SDK O_MR1 or lower this is always 1000 ms. Otherwise param is used if above 1000, then
     * adaptiveScanPeriod if above 1000, else 9000. Example: param -1 with adaptiveScanPeriod 0 gives 9000.
     */
    private int chooseScanRate(int param) {
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.O_MR1) {
            return 1000;
        }
        if (param > 1000) {
            return param;
        } else {
            int requested = AppConfig.localizationParams.adaptiveScanPeriod;
            if (requested > 1000) {
                return requested;
            } else {
                return 9000;
            }
        }
    }

    private class ScanLoop implements Runnable {
        private volatile boolean stopped = false;

        public void stop() {
            stopped = true;
        }

        @Override
        public void run() {
            // stopped is volatile, so a stop from another thread is seen at the next check; an
            // interrupted sleep also ends the loop.
            while (!this.stopped) {
                wifiManager.startScan();
                try {
                    Thread.sleep(scanDelay);
                } catch (Exception e) {
                    break;
                }
            }
        }
    }

    private class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!scanning)
                return;
            long eldt = SystemClock.elapsedRealtime();
            // Result sets within 2000 ms of the last accepted one are dropped. For example, after
            // one accepted at 10000 ms, a set at 11500 is dropped and one at 12100 is accepted.
            if (lastScanTime != -1 && eldt - lastScanTime < 2000)
                return;
            lastScanTime = eldt;
            ScanRecord scan = new ScanRecord();
            // Each accepted broadcast takes the full current result list; r.level is in dBm and
            // r.timestamp is in microseconds since boot.
            List<android.net.wifi.ScanResult> readings = wifiManager.getScanResults();
            for (android.net.wifi.ScanResult r : readings) {
                // Readings at 5000 MHz and above are skipped unless enable5g.
                if (r.frequency >= 5000 && !AppConfig.localizationParams.enable5g) continue;
                String bssid = MacUtils.normalizeMac(r.BSSID);
                WifiReading reading = new WifiReading(bssid, r.level, r.timestamp);
                scan.addReading(reading);
            }
            synchronized (lock) {
                pendingScans.add(scan);
            }
        }
    }
}
