package app.common.floor;

import app.common.AppConfig;
import app.common.GeoPoint;
import app.common.GeometryUtils;
import app.common.PathMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an undirected weighted graph over floor boundary points and link end points in static
 * tables. Each call replaces them.
 */
public class GraphBuilder {

    private static GeoPoint[] nodes;
    private static List<Integer>[] adjacency;
    private static List<Double>[] weights;
    private static Map<IndexPair, Link> edgeIndex; // 某条边的权重的para

    public static void build() {

        ////////////////////// Adding nodes to the graph
        List<GeoPoint> pts = new ArrayList<> ();
        for (Map.Entry<String, List<GeoPoint>> entry : AppConfig.siteBoundaries.entrySet()) {
            pts.addAll(entry.getValue());
        }
        // Each link appends its own two end points, so they always get fresh indices after all
        // boundary points, even if a boundary point has the same position.
        edgeIndex = new HashMap<> ();
        for (Link item : AppConfig.floorSwitchLinks) {
            int index1 = pts.size();
            pts.add(item.from);
            int index2 = pts.size();
            pts.add(item.to);
            edgeIndex.put(new IndexPair(index1, index2), item);
        }

        // 添加原点和终点到数组
        nodes = new GeoPoint[pts.size()+2];
        // Point i is stored at nodes[i + 1], so every graph index below is the list index plus
        // one. Slots 0 and pts.size() + 1 stay null here.
        for(int i = 0; i < pts.size(); i++)
        {
            nodes[i+1] = pts.get(i);
        }
        // 初始化邻接表和权重表
        adjacency = new ArrayList[pts.size()+2];
        // adjacency[k] and weights[k] are parallel: the n-th weight belongs to the n-th neighbour,
        // so both are always appended together.
        for(int i = 0; i < adjacency.length; i++)
            adjacency[i] = new ArrayList<Integer>();
        weights = new ArrayList[pts.size()+2];
        for(int i = 0; i < weights.length; i++)
            weights[i] = new ArrayList<Double>();

        ////////////////////// Adding paths to the grtaph
        for(int i = 0; i < pts.size(); i++) {
            GeoPoint pt1 = pts.get(i);
            /* If the point belongs to the loaded floor and it is off-path
                go through all points and find the ones which belong to same floor and there
                is no path in between */
            if (PathMap.isOffPath(pt1, pt1.getName())) {
                // Starting at i + 1 visits each pair once. Both directions are added explicitly
                // below.
                for (int j = i + 1; j < pts.size(); j++) {
                    GeoPoint pt2 = pts.get(j);
                    if (pt2.getName().equals(pt1.getName()) && PathMap.isOffPath(pt2, pt2.getName())) {
                        boolean hasCrossPathFlag = true;

                        findCross:for (List<GeoPoint> path : PathMap.getPathsForFloor(pt2.getName())) {
                            for (int k = 0; k < path.size(); k++) {
                                // Wrapping l to 0 also tests the closing edge from the last path
                                // point back to the first.
                                int l = k +  1;
                                if (l == path.size()) {
                                    l = 0;
                                }
                                GeoPoint ptp1 = path.get(k);
                                GeoPoint ptp2 = path.get(l);
                                /* The segment pt1-pt2 crosses an edge of a path */
                                if (GeometryUtils.segmentsIntersect(pt1, pt2, ptp1, ptp2)) {
                                    hasCrossPathFlag = false;
                                    break findCross;
                                }
                            }
                        }
                        // add a new path based on the map
                        if (hasCrossPathFlag) {
                            // Distance is divided by the floor's score, e.g. distance 10 with
                            // score 2 gives weight 5.
                            double w = pt1.distanceTo(pt2) / AppConfig.siteScales.get(pt1.getName());

                            adjacency[i + 1].add(j + 1);
                            weights[i + 1].add(w);
                            adjacency[j + 1].add(i + 1); // add the reverse edge
                            weights[j + 1].add(w);
                        }
                    }
                }
            }
        }
        /* add edges for the configured links between their end points */
        for (Map.Entry<IndexPair, Link> entry : edgeIndex.entrySet()) {
            IndexPair pointIndexs = entry.getKey();
            Link item = entry.getValue();
            int i = pointIndexs.start;
            int j = pointIndexs.end;
            GeoPoint pt1 = pts.get(i);
            GeoPoint pt2 = pts.get(j);
            if (PathMap.isOffPath(pt1, pt1.getName()) && PathMap.isOffPath(pt2, pt2.getName())) {
                adjacency[i + 1].add(j + 1);
                double w = item.weight;
                weights[i + 1].add(w);
                adjacency[j + 1].add(i + 1); // add the reverse edge
                weights[j + 1].add(w);
            }
        }
    }


    /* Indexes of a link's two end points in the point list */
    private static class IndexPair {

        int start;
        int end;

        public IndexPair(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
