/*
 * Receives each location result that WifiScanner computes from a batch of scans.
 */
package app.wifi;

public interface ResultListener {
    void onResult(WifiLocator.LocationResult locationResult);
}
