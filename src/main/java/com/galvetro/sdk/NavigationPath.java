package com.galvetro.sdk;

import java.util.List;

/**
 * One drawable piece of a route on one level: a flat array of longitude, latitude pairs.
 */
public class NavigationPath {
    public final String zone;
    public final int level;
    public final double[] lnglats;

    /**
     * With reverse set, the pairs are taken from last to first, each pair keeping its own
     * longitude, latitude order.
     */
    NavigationPath(String zone, int level, List<Double> lnglats, boolean reverse) {
        this.zone = zone;
        this.level = level;
        this.lnglats = new double[lnglats.size()];
        int pairs = lnglats.size() / 2;
        for (int i = 0; i < pairs; i++) {
            int from = reverse ? (pairs - 1 - i) * 2 : i * 2;
            this.lnglats[i * 2] = lnglats.get(from);
            this.lnglats[i * 2 + 1] = lnglats.get(from + 1);
        }
    }
}
