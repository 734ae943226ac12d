/*
 * Groups points by density. Two points are neighbours when their distance is within radius, plus
 * 1e-6. A point with at least numSample neighbours, itself included, is a core point. Each cluster
 * grows breadth-first from an unvisited core point. The result is a list of index sets into
 * points, and a point lands in at most one set.
 */
package app.tracking;

import app.common.GeoPoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A simple clustering utility based on neighboring points judgement.
 *
 */
public class Clustering {
    /**
     * 最原始的聚类方法，参差的类别之间有些交叉，导致被分到其中一类。
     * 且噪声点及其密集的点不能识别。
     */
    public static List<Set<Integer>> cluster(List<GeoPoint> points,
                                                    double radius, int numSample){
        //邻接点
        ArrayList<Integer>[] pts = new ArrayList[points.size()];
        //调用方法，找到邻接点
        for(int k=0;k<points.size();k++) {
            // Each list includes k itself, because a point's distance to itself is 0, so numSample
            // counts the point. With numSample 4, a point needs 3 others in range. The full n-by-n
            // scan makes n² distance calls.
            pts[k] = new ArrayList<>();
            GeoPoint point = points.get(k);
            for(int j=0;j<points.size();j++) {
                double distance = point.distanceTo(points.get(j));
                // Distances within 1e-6 of radius count as inside, so a point lying exactly on the
                // radius is a neighbour.
                if(distance<radius||Math.abs(distance-radius)<1e-6)
                    pts[k].add(j);
            }
        }

        Set<Integer> coreObject = new HashSet<>();
        Set<Integer> borderObject = new HashSet<>();
        Set<Integer> noiseObject = new HashSet<>();
        for(int k=0;k<points.size();k++) {
            if(pts[k].size()>=numSample) {
                coreObject.add(k);
            }
        }
        for(int i=0;i<points.size();i++) {
            if(!coreObject.contains(i)) {
                boolean flag = false;
                for (int j:pts[i]) {
                    //检查领域内点是否包含核心向量
                    if(coreObject.contains(j)) {
                        flag = true;
                        break;
                    }
                }
                if(!flag) {
                    noiseObject.add(i);
                }else {
                    borderObject.add(i);
                }
            }
        }

        List<Set<Integer>> resultSet = new ArrayList<>();
        // accessed is set when an index is enqueued, not when it is polled. So no index is queued
        // twice, and a point taken by one cluster is never added to a later one.
        boolean[] accessed = new boolean[points.size()];
        for (int i = 0; i < points.size(); i++) {
            // Clusters are seeded only from core points, in index order.
            if (coreObject.contains(i) && !accessed[i]) {
                Set<Integer> resultSubset = new HashSet<>();
                Queue<Integer> seeds = new LinkedBlockingQueue<>();
                seeds.add(i);
                accessed[i] = true;
                while (!seeds.isEmpty()) {
                    int q = seeds.poll();
                    resultSubset.add(q);
                    // Every dequeued index, core or not, pushes its unvisited neighbours. The set
                    // is therefore everything reachable through neighbour lists from the seed.
                    for (int k : pts[q]) {
                        if (!accessed[k]) {
                            seeds.add(k);
                            accessed[k] = true;
                        }
                    }
                }
                resultSet.add(resultSubset);
            }
        }

        return resultSet;
    }
}
