/*
 * Places a Wi-Fi scan on one of the configured sites by fingerprint matching. The constructor
 * merges every site's fingerprints into one reference list and records each BSSID seen in them.
 * Each locate call drops unknown BSSIDs, ranks references by cosine similarity, sums the best
 * scores per site, smooths each site's score with its own low-pass filter and penalises a change
 * of site. It then keeps the previous site unless the winner holds a large enough share of the
 * total. lastSite, lastResult and the filters carry over between calls, so call order matters.
 */
package app.wifi;

import app.common.AppConfig;
import app.common.GeoPoint;
import app.common.LowPassFilter;
import app.common.Logger;
import app.motion.MotionDetector;
import app.wifi.model.ScanBatch;
import app.wifi.model.ScanRecord;
import app.wifi.model.WifiReading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WifiLocator {
    /**
     * Static, so all instances share it. When it is non-null, selectNeighbors also computes
     * reverse similarities and locate reports scores and positions to it.
     */
    private static LocatorListener listener;
    /**
     * True from API 28 (Android 9) upwards.
     */
    private final boolean newApi;
    /**
     * When true, locate always returns the newly computed result instead of possibly holding the
     * previous one while the device stands still.
     */
    private final boolean useRssiFilter;
    private LocationResult lastResult = null;
    /**
     * Every site's reference scans in one list; Candidate.index is a position in its getScans
     * order.
     */
    private ScanBatch database = new ScanBatch();
    private Set<String> knownBssids = new HashSet<>();
    private List<String> sites;
    /**
     * One low-pass filter per site, built with lowpassAlpha, so each site's score is smoothed
     * across locate calls.
     */
    private Map<String, LowPassFilter> models;
    /**
     * Zero for every site. It is copied at the start of each locate so that every site appears in
     * the scoring loop even when it has no candidates.
     */
    private Map<String, Integer> counts;
    /**
     * Site reported by the previous call; null until the first decision.
     */
    private String lastSite;

    public WifiLocator() {

        newApi = android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O_MR1;
        useRssiFilter = newApi || !AppConfig.filterParams.useFilter;

        double A = AppConfig.localizationParams.lowpassAlpha;
        try {

            sites = AppConfig.siteNames;
            Map<String, ScanBatch> fingerprints = FingerprintLoader.loadFingerprints();
            for (Map.Entry<String, ScanBatch> entry : fingerprints.entrySet()) {
                List<ScanRecord> scans = entry.getValue().getScans();
                for (ScanRecord r : scans) {
                    database.addScan(r);
                    for (WifiReading reading: r.readings) {
                        knownBssids.add(reading.getBssid());
                    }
                }
            }
            models = new HashMap<>();
            counts = new HashMap<>();
            for (String name : AppConfig.siteNames) {
                models.put(name, new LowPassFilter(A));
                counts.put(name, 0);
            }
            lastSite = null;
        } catch (Exception ex) {
            Logger.log("MyWiFiAlgo", "Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Changes the scan in place, so the caller's scan keeps only BSSIDs that occur in some
     * fingerprint.
     */
    private void filterKnown(ScanRecord scan) {
        List<WifiReading> readings = new ArrayList<>();
        for (WifiReading r : scan.readings) {
            if (knownBssids.contains(r.getBssid())) {
                readings.add(r);
            }
        }
        scan.readings = readings;
    }

    /**
     * Element 0: references above epsilon, best first, capped at topPositionCount. Element 1:
     * reverse-direction similarity with offset -75 for every reference, filled only when a
     * listener is set.
     */
    private List<Candidate>[] selectNeighbors(ScanRecord scan) throws Exception {
        List<ScanRecord> scans = database.getScans();
        List<Candidate> indexes = new ArrayList<Candidate>();
        List<Candidate> foreignIndexes = new ArrayList<Candidate>();
        for (int i = 0; i < scans.size(); i++) {
            ScanRecord reference = scans.get(i);
            // The live scan is the first argument, so every BSSID it kept after filterKnown
            // counts, while BSSIDs found only in the reference count when above the configured
            // offset.
            double similarity = CosineSimilarity.similarity(scan.readings, reference.readings, AppConfig.localizationParams.offset);
            if (similarity > AppConfig.localizationParams.epsilon) {
                indexes.add(new Candidate(i, similarity));
            }
            if (listener != null) {
                double foreignSimilarity = CosineSimilarity.similarity(reference.readings, scan.readings, -75.0);
                foreignIndexes.add(new Candidate(i, foreignSimilarity));
            }
        }
        int k = AppConfig.localizationParams.topPositionCount < indexes.size() ? AppConfig.localizationParams.topPositionCount : indexes.size();
        Collections.sort(foreignIndexes, Collections.<Candidate>reverseOrder());
        // Candidate compares by score, so reverseOrder sorts best first; the returned lists are
        // subList views of these lists.
        Collections.sort(indexes, Collections.<Candidate>reverseOrder());
        return new List[]{
                indexes.subList(0, k),
                listener != null ? foreignIndexes.subList(0, k) : foreignIndexes
        };
    }

    public LocationResult locate(ScanRecord scan) {
        filterKnown(scan);

        Map<String, List<GeoPoint>> positions = new HashMap<>();
        for (String s : sites)
            positions.put(s, new ArrayList<GeoPoint>());

        // Keyed by a new point that carries the reference's label and valued with its similarity;
        // AreaDensity later sums these values.
        Map<GeoPoint, Double> weightedPositions = new HashMap<>();
        Map<String, Double> scores = null;
        if (listener != null) {
            scores = new HashMap<>();
        }
        String bestMatch = null;
        boolean siteChanged = false;
        try {

            int k = AppConfig.localizationParams.kNeighbors;

            double B = AppConfig.localizationParams.boostFactorOneFloor, C = AppConfig.localizationParams.boostFactorMultiFloor, D = AppConfig.localizationParams.changeFloorThreshold;

            List<ScanRecord> references = database.getScans();
            // A fresh copy per call, so per-site candidate counts start at zero every time and
            // counts itself never changes.
            Map<String, Integer> scansCounts = new HashMap<>(counts);
            Map<String, Double> siteScores = new HashMap<>();

            List<Candidate> nearest = selectNeighbors(scan)[0];
            for (Candidate c : nearest) {
                ScanRecord ref = references.get(c.index);
                positions.get(ref.label).add(ref.location);
                weightedPositions.put(new GeoPoint(ref.location.getX(), ref.location.getY(), ref.label), c.score);

                // Candidates arrive best first, so only each site's top kNeighbors similarities
                // add to its score. Example: kNeighbors 2 with similarities 0.9, 0.8 and 0.7 for
                // one site gives 1.7.
                Integer siteScansCount = scansCounts.get(ref.label);
                siteScansCount = (siteScansCount == null) ? 1 : siteScansCount + 1;
                scansCounts.put(ref.label, siteScansCount);

                if (siteScansCount <= k) {

                    Double siteScore = siteScores.get(ref.label);
                    siteScore = (siteScore == null) ? c.score : siteScore + c.score;
                    siteScores.put(ref.label, siteScore);
                }
            }

            double total = 0;
            double max = 0;
            for (Map.Entry<String, Integer> entry : scansCounts.entrySet()) {
                // A site without candidates gets 0, which is still fed to its filter, so every
                // site's filter advances once per call.
                double score = entry.getValue() > 0 ? siteScores.get(entry.getKey()) : 0.0;
                score = models.get(entry.getKey()).filter(score);

                // A change of site is scaled by B when the candidate is next to lastSite in
                // siteNames order and by C otherwise; the current site is not scaled. Example:
                // order [G, F1, F2] with lastSite G scales F1 by B and F2 by C.
                if (!entry.getKey().equals(lastSite)) {
                    int index1 = AppConfig.siteNames.indexOf(lastSite);
                    if (index1 >= 0) {
                        int index2 = AppConfig.siteNames.indexOf(entry.getKey());
                        if (Math.abs(index1 - index2) != 1)
                            score *= C;
                        else
                            score *= B;
                    }
                }
                total += score;
                // max starts at 0 and the test is strict, so if no score is positive, bestMatch
                // stays null and the call returns an empty result.
                if (score > max) {
                    max = score;
                    bestMatch = entry.getKey();
                }
                if (listener != null) {
                    scores.put(entry.getKey(), score);
                }
            }

            if (listener != null) {
                scores.put("total score", total);
            }

            // The first decision is taken as it is. After that, the site switches only when the
            // winner's score exceeds fraction D of the total. Example: D 0.5 and scores 0.4, 0.4
            // and 0.3 compare 0.4 against 0.55, so lastSite stays.
            if (lastSite == null) {
                lastSite = bestMatch;
            } else if (max > total * D) {
                siteChanged = !lastSite.equals(bestMatch);
                lastSite = bestMatch;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (listener != null) {
            listener.onScores(scores);
            listener.onPositions(weightedPositions, Collections.<GeoPoint, Double>emptyMap());
        }

        if (bestMatch == null)
            return new LocationResult();

        if (useRssiFilter) {
            // Positions come from lastSite, which may differ from bestMatch when the share
            // threshold kept the old site.
            if (positions.containsKey(lastSite)) {
                List<GeoPoint> matches = positions.get(lastSite);
                double resid = AreaDensity.computeDensity(matches, weightedPositions);
                lastResult = new LocationResult(lastSite, matches, weightedPositions, resid);
                return lastResult;
            } else {
                return new LocationResult();
            }
        } else {
            if (positions.containsKey(lastSite)) {
                List<GeoPoint> matches = positions.get(lastSite);
                double resid = AreaDensity.computeDensity(matches, weightedPositions);
                LocationResult result = new LocationResult(lastSite, matches, weightedPositions, resid);
                // While standing still on the same site, keep the previous result unless the new one is dense enough
                boolean closeMatch = !siteChanged && lastResult != null && !MotionDetector.moving.get();
                if (closeMatch) {
                    // Example: a site scale of 2 gives dist 3 and a required density of 2.7 / 4.5
                    // = 0.6; a new result below 0.6 is discarded and lastResult is returned
                    // unchanged.
                    double dist = AppConfig.siteScales.get(lastSite) * 1.5;
                    double requestedDensity = 2.7 / (dist * dist / 2.0);
                    closeMatch = result.residual < requestedDensity;
                    if (closeMatch) return lastResult;
                }
                lastResult = result;
                return lastResult;
            } else {
                return new LocationResult();
            }
        }
    }

    /**
     * Orders by score ascending. The raw Comparable casts its argument, so comparing with anything
     * other than a Candidate throws ClassCastException.
     */
    private class Candidate implements Comparable {
        public int index;
        public double score;

        public Candidate(int i, double s) {
            index = i;
            score = s;
        }

        public int compareScore(Candidate c) {
            return Double.compare(this.score, c.score);
        }

        @Override
        public int compareTo(Object o1) {
            Candidate c = (Candidate) o1;
            return compareScore(c);
        }
    }

    /**
     * onScores receives each site's final score plus a "total score" entry; onPositions receives
     * the current weighted positions and an empty map.
     */
    public interface LocatorListener {
        void onScores(Map<String, Double> scores);

        void onPositions(Map<GeoPoint, Double> current, Map<GeoPoint, Double> previous);
    }

    /**
     * An inner class, so each instance is tied to a WifiLocator. The empty constructor means no
     * site was chosen; residual holds the density from AreaDensity.
     */
    public class LocationResult {

        public String siteName = null;
        public List<GeoPoint> points = Collections.emptyList();
        public double residual = 0.0;

        public LocationResult() {
            this.siteName = null;
            this.points = Collections.emptyList();
            this.residual = 0.0;
        }

        public LocationResult(String site, List<GeoPoint> points, Map<GeoPoint, Double> scores, double residual) {
            this.siteName = site;
            this.points = points;
            this.residual = residual;
        }
    }
}
