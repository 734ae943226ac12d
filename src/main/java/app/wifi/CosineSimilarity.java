/*
 * Compares two Wi-Fi readings as vectors indexed by BSSID, with each strength mapped through
 * MacUtils.dbToLinear, and returns their cosine held within 0 to 1.
 */
package app.wifi;

import app.wifi.model.WifiReading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.lang.Math.abs;
import static java.lang.Math.sqrt;

public class CosineSimilarity {
    /**
     * The comparison is asymmetric. Every BSSID of reading1 takes part, with 0 on the right when
     * reading2 lacks it, but a BSSID found only in reading2 counts only when its value exceeds
     * offset. Example: reading1 {A:-50, B:-60}, reading2 {A:-50, C:-90} and offset -80 give pairs
     * for A and B only. With no shared BSSID the result is 0, and the cosine is not computed.
     */
    public static double similarity(List<WifiReading> reading1, List<WifiReading> reading2, double offset) throws Exception {
        Map<String, Double> v1 = toVectorMap(reading1);
        Map<String, Double> v2 = toVectorMap(reading2);
        List<VectorPair> vp = new ArrayList<VectorPair>();
        Set<String> keys = new HashSet<>();
        int z = 0;
        for (Map.Entry<String, Double> entry : v1.entrySet()) {
            if (v2.containsKey(entry.getKey())) {
                vp.add(new VectorPair(MacUtils.dbToLinear(entry.getValue()), MacUtils.dbToLinear(v2.get(entry.getKey()))));
                keys.add(entry.getKey());
                z++;
            } else {
                vp.add(new VectorPair(MacUtils.dbToLinear(entry.getValue()), 0.0));
            }
        }
        for (Map.Entry<String, Double> entry : v2.entrySet()) {
            if (entry.getValue() > offset && !keys.contains(entry.getKey())) {
                vp.add(new VectorPair(0.0, MacUtils.dbToLinear(entry.getValue())));
            }
        }
        if (z == 0)
            return 0.0;
        double similarity = cosine(vp);
        // Rounding can push the cosine just past 0 or 1, so values within 1e-6 of a bound snap to
        // it; anything further out throws, and callers receive the exception.
        if (abs(similarity - 0) < 1e-6) {
            similarity = 0.0;
        } else if (similarity < 0) {
            throw new Exception("cosine similarity becomes < 0");
        }

        if (abs(similarity - 1) < 1e-6) {
            similarity = 1.0;
        } else if (similarity > 1) {
            throw new Exception("cosine similarity becomes > 1");
        }
        return similarity;
    }

    /**
     * Dot product divided by the product of both vector lengths.
     */
    private static double cosine(List<VectorPair> vp) {
        double crossProduct = 0.0;
        double l = 0.0;
        double r = 0.0;
        for (VectorPair p : vp) {
            double a = p.left;
            double b = p.right;
            crossProduct += a * b;
            l += a * a;
            r += b * b;
        }
        return crossProduct / (sqrt(l * r));
    }

    /**
     * Maps each BSSID to its strength; a BSSID repeated in the list keeps its last strength.
     */
    public static Map<String, Double> toVectorMap(List<WifiReading> reading) {
        Map<String, Double> result = new HashMap<>();
        for (WifiReading wifiReading : reading) {
            result.put(wifiReading.getBssid(), wifiReading.getStrength());
        }
        return result;
    }

    /**
     * One dimension of the compared vectors: left comes from the first reading and right from the
     * second.
     */
    private static class VectorPair {
        public double left;
        public double right;

        public VectorPair(double a, double b) {
            left = a;
            right = b;
        }
    }
}
