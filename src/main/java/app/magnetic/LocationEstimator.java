/*
 * Keeps one weight per reference fingerprint from the heatmap file, updates the weights with each
 * three-component reading, and reports the highest-scoring reference points grouped by label. The
 * constructor loads the samples and then the neighbor lists, and the two must line up index for
 * index. applySample multiplies each sample's similarity to the reading by the best previous
 * weight among that sample's neighbors, and the results become the next weights.
 * topLocationsByLabel ranks the current scores, and resetWeights sets every weight back to 1 so
 * the next reading starts fresh.
 */
package app.magnetic;

import app.common.AppConfig;
import app.common.GeoPoint;
import app.common.LineFileReader;
import app.wifi.model.PositionFix;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class LocationEstimator {

    private List<PositionFix> samples;
    /**
     * Entry i lists the sample indices whose previous weight can carry into sample i; it is filled
     * in file line order, so it must follow the heatmap file's sample order.
     */
    private List<ArrayList<Integer>> neighbors = new ArrayList<ArrayList<Integer>>();

    /**
     * Fixed-size float array indexed by sample position, used for the per-sample similarities,
     * scores and weights.
     */
    private class Weights {
        private float[] values;

        public Weights(int N_sample) {
            this.values = new float[N_sample];
        }
        public void setValue(int index, float value) {
            values[index] = value;
        }
        public float getValue(int index) {
            return values[index];
        }
    }
    private Weights scores = null;

    private Weights weights = null;
    private Weights similarities = null;

    public LocationEstimator() {
        loadSamples();
        loadNeighbors();

        // Sized after loadSamples so each array has one slot per loaded sample; starting every
        // weight at 1 makes the first reading's score equal its similarity for any sample that has
        // at least one neighbor.
        similarities = new Weights(samples.size());
        scores = new Weights(samples.size());
        weights = new Weights(samples.size());

        for (int i = 0; i < samples.size(); i++) {
            weights.setValue(i, 1.0f);
            scores.setValue(i, 1.0f);
        }
    }

    /**
     * Afterwards the next applySample scores each sample that has a neighbor by similarity alone,
     * since its neighborhood maximum is 1.
     */
    public void resetWeights() {
        for (int i = 0; i < samples.size(); i++) {
            weights.setValue(i, 1.0f);
            scores.setValue(i, 1.0f);
        }
    }

    public void applySample(PositionFix sample) {
        // get similarities
        float maxScore;
        int i, j;
        for (i = 0; i < samples.size(); i++) {
            // damp turns distance into a similarity in (0, 1]: distance 0 gives 1 and distance 3
            // gives 0.25.
            float sim = damp(distance(sample, samples.get(i)));
            similarities.setValue(i, sim);
        }

        // find bests in neighborhood
        maxScore = Float.MIN_VALUE;
        for (i = 0; i < samples.size(); i++) {
            // A sample with an empty neighbor list keeps this tiny floor, so its score stays near
            // zero whatever its similarity.
            float neighborhoodMax = Float.MIN_VALUE;

            for (Integer neighborIndex: neighbors.get(i)) {
                neighborhoodMax = Math.max(weights.getValue(neighborIndex), neighborhoodMax);
            }

            // Example: a best neighbor weight of 0.5 and a similarity of 0.25 give a score of
            // 0.125.
            float score = neighborhoodMax * similarities.getValue(i);
            scores.setValue(i, score);
            maxScore = Math.max(maxScore, score);
        }

        // avoid underflow / overflow
        boolean normalizeDown = maxScore < 1.0e-20f;
        boolean normalizeUp = maxScore > 1.0e+20f;

        if (normalizeDown || normalizeUp) {
            float normalizer = normalizeDown ? 1.0e-20f : 1.0e+20f;
            for (j = 0; j < samples.size(); j++) {
                scores.setValue(j, scores.getValue(j) / normalizer);
            }
        }

        // propagate scores to weights
        for (i = 0; i < samples.size(); i++) {
            // These scores become the weights that the next applySample reads through the neighbor
            // lists.
            weights.setValue(i, scores.getValue(i));
        }
    }

    /**
     * Returns one list per site name holding the points of the top neighborCount samples by
     * current score; points whose label is not a site name are dropped, and the lists are not in
     * score order because the heap is iterated, not drained.
     */
    public Map<String, List<GeoPoint>> topLocationsByLabel() {
        Map<String, List<GeoPoint>> locations = new HashMap<String, List<GeoPoint>>();

        // Min-heap on score, so the head is always the weakest kept index; the comparator reads
        // scores live, so scores must not change while the heap is in use.
        PriorityQueue<Integer> best = new PriorityQueue<Integer>(
                AppConfig.HeatmapFiles.neighborCount + 1,
                new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        return Float.compare(scores.getValue(a), scores.getValue(b));
                    }
                }
        );

        // find top N locations
        for (int i = 0; i < samples.size(); i++) {
            best.add(i);
            // Once the heap holds one more than neighborCount, its lowest entry is evicted; with
            // neighborCount 3 the fourth add removes the weakest of four, and with fewer samples
            // than that every index stays.
            if (best.size() == AppConfig.HeatmapFiles.neighborCount + 1) {
                best.poll();
            }
        }

        // fill locations map
        for (String k: AppConfig.siteNames) {
            locations.put(k, new ArrayList<GeoPoint>());
        }
        for (int idx: best) {
            GeoPoint point = samples.get(idx).point;
            List<GeoPoint> li = locations.get(point.getName());
            if (li != null) li.add(point);
        }

        return locations;
    }

    /**
     * Maps distance 0 to 1 and decreases toward 0 as distance grows; distance 1 gives 0.5.
     */
    private static float damp(float distance) {
        return 1.0f / (Math.abs(distance) + 1.0f);
    }

    /**
     * Euclidean distance over the three pos components, so only a reading that agrees on all three
     * gets distance 0.
     */
    private static float distance(PositionFix a, PositionFix b) {
        float dist2  = (a.posX - b.posX) * (a.posX - b.posX);
        dist2 += (a.posY - b.posY) * (a.posY - b.posY);
        dist2 += (a.posZ - b.posZ) * (a.posZ - b.posZ);

        return (float) Math.sqrt(dist2);
    }

    /**
     * Each line holds space-separated fields: three floats, a fourth parsed float that is not
     * kept, latitude, longitude and a label. A short or unparsable line throws and ends the load,
     * keeping the samples read before it.
     */
    private void loadSamples() {
        samples = new ArrayList<PositionFix>();

        try {
            String heatmapFilePath = AppConfig.HeatmapFiles.heatmapFilePath();
            LineFileReader reader = new LineFileReader(heatmapFilePath, LineFileReader.AccessMode.read);
            List<String> lines = reader.readLines();
            for (String line: lines) {
                String[] values = line.split(" ");

                float magX = Float.parseFloat(values[0]);
                float magY = Float.parseFloat(values[1]);
                float magZ = Float.parseFloat(values[2]);
                float mL = Float.parseFloat(values[3]);
                double lat = Double.parseDouble(values[4]);
                double lng = Double.parseDouble(values[5]);
                String label = values[6];

                GeoPoint point = new GeoPoint(lat, lng);
                point.setName(label);
                PositionFix posFix = new PositionFix(magX, magY, magZ, point);
                samples.add(posFix);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One neighbor list per line, so an empty line is a sample with no neighbors; an index that
     * does not parse is skipped and its line still gets its list.
     */
    private void loadNeighbors() {
        String neighborFilePath = AppConfig.HeatmapFiles.neighborFilePath();

        try {
            LineFileReader reader = new LineFileReader(neighborFilePath, LineFileReader.AccessMode.read);
            List<String> lines = reader.readLines();

            for (String line: lines) {
                String[] values = line.split(" ");
                ArrayList<Integer> entry = new ArrayList<Integer>();

                for (String indexString: values) {
                    // Runs of spaces make split produce empty tokens, which are skipped without a
                    // report.
                    if (indexString.isEmpty()) continue;
                    try {
                        entry.add(Integer.parseInt(indexString));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                neighbors.add(entry);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
