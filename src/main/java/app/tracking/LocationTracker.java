/*
 * Produces a position about every 500 ms from the newest candidate point sets of the Wi-Fi scanner
 * and, when fusion is enabled, the magnetic engine, then passes it to every registered listener.
 * The source callbacks swap whole maps into fields under wifiLock or pendingLock, and each tick
 * copies the reference under the same lock and works on that snapshot. The Wi-Fi path averages the
 * best site's points, smooths the result and snaps it to a path. The magnetic path fuses both maps
 * through clustering, rejects room changes that do not start inside a candidate polygon, then
 * smooths and extrapolates along the last jump direction. start, pause and stop drive the loop and
 * all sensors together, guarded by running.
 */
package app.tracking;

import android.content.Context;

import app.common.AppConfig;
import app.common.GeoPoint;
import app.common.GeometryUtils;
import app.common.PathMap;
import app.common.PositionSmoother;
import app.magnetic.MagneticEngine;
import app.motion.MotionDetector;
import app.wifi.WifiLocator;
import app.wifi.WifiScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ticks every 500 ms on its own thread, where listeners are called; useMagnetic picks the magnetic or
 * Wi-Fi path.
 */
public class LocationTracker extends PeriodicTask {
    private WifiScanner wifiScanner;
    private MagneticEngine magneticEngine;
    private MotionDetector motionSensor;
    private List<ResultListener> listeners = new ArrayList<>();
    private final Object pendingLock = new Object();
    /**
     * Replaced wholesale by WifiCallback with a one-entry map keyed by site name; null until the
     * first result that carries a site.
     */
    private Map<String, List<GeoPoint>> wifiResults = null;
    private double wifiConfidence = 0;
    private final Object wifiLock = new Object();
    /**
     * An empty string means no site has been reported yet, which both paths treat as no site
     * change.
     */
    private String lastLabel = "";
    private GeoPoint lastPoint = new GeoPoint();
    /**
     * Holds smoothing history for one site; both paths reset it when the site changes, so
     * coordinates from different sites are not blended.
     */
    private PositionSmoother smoother = new PositionSmoother();
    boolean running = false;
    /**
     * Written by MagneticCallback under pendingLock, not wifiLock.
     */
    private Map<String, List<GeoPoint>> magneticResults = null;

    //用于丝滑移动地图变量
    private double maxScale = 2.0;   //scale放大2，最快移动
    private double smoothFactor = 0.3;
    private double speed = 0; //当前速度
    /**
     * velocityX and velocityY form the unit direction of the last large jump, or (0,0) when that
     * jump had zero length, so speed alone sets how far the point is shifted.
     */
    private double velocityX = 0; //x方向
    private double velocityY = 0; //y方向
    /**
     * magneticEngine exists only when this is true, so every use of it checks it.
     */
    private boolean useMagnetic = AppConfig.signalParams.fusionEnabled;

    public LocationTracker(Context ctx) {
        super(500);
        wifiScanner = new WifiScanner(ctx);
        wifiScanner.addListener(new WifiCallback());
        motionSensor = new MotionDetector(ctx);
        // Field initializers run before this body, so useMagnetic already holds the config value
        // here.
        if (useMagnetic) {
            magneticEngine = new MagneticEngine(ctx);
            magneticEngine.addListener(new MagneticCallback());
        }
    }

    /**
     * scanPeriod goes to the scanner only; the tick interval stays at 500 ms.
     */
    public LocationTracker(Context ctx, int scanPeriod) {
        super(500);
        wifiScanner = new WifiScanner(ctx, scanPeriod);
        wifiScanner.addListener(new WifiCallback());
        motionSensor = new MotionDetector(ctx);
        if (useMagnetic) {
            magneticEngine = new MagneticEngine(ctx);
            magneticEngine.addListener(new MagneticCallback());
        }
    }

    private void processWifi() {
        double scale = AppConfig.signalParams.defaultErrorRange;
        Map<String, List<GeoPoint>> copied;
        synchronized (wifiLock) {
            copied = wifiResults;
        }

        // Even with no data, listeners get a result each tick: a default GeoPoint with scale 0.
        if (copied == null || copied.isEmpty()) {
            for (ResultListener listener : listeners) {
                listener.onGotResult(null, null,
                        new GeoPoint(), 0);
            }
            return;
        }

        // bestCount starts at 0, so a site with an empty list can never win, and if every list is
        // empty bestLabel stays null. On equal counts, the first entry in map iteration order
        // wins.
        String bestLabel = null;
        int bestCount = 0;
        for (Map.Entry<String, List<GeoPoint>> entry : copied.entrySet()) {
            if (entry.getValue().size() > bestCount) {
                bestLabel = entry.getKey();
                bestCount = entry.getValue().size();
            }
        }

        if (bestLabel == null) {
            for (ResultListener listener : listeners) {
                listener.onGotResult(null, copied, new GeoPoint(), 0);
            }
            return;
        }

        //从点集中计算出当前的点
        double x = 0;
        double y = 0;
        for (GeoPoint p:copied.get(bestLabel)) {
            x += p.getX();
            y += p.getY();
        }
        // Plain average: (1,2) and (3,5) give (2,3.5). bestCount is non-zero here, so the division
        // is defined.
        GeoPoint pt = new GeoPoint(x/bestCount, y/bestCount, bestLabel);
        if (!lastLabel.equals("")&&!bestLabel.equals(lastLabel)) {
            smoother.reset();
        }
        // The label must have an entry in siteScales, since the value is unboxed to a float.
        float siteScale = AppConfig.siteScales.get(bestLabel);
        // The raw average is fed to the smoother first; predict then returns the smoothed point
        // for this site's scale.
        smoother.setLastPoint(pt);
        pt = smoother.predict(siteScale);
        //对点吸附到路径,
        pt = PathMap.snapToPath(pt);
        // lastLabel takes the snapped point's name, which the next tick compares against to decide
        // on a smoother reset.
        lastLabel = pt.getName();
        lastPoint = pt;

        for (ResultListener listener : listeners) {
            // The magnetic slot is null because this path uses Wi-Fi data only.
            listener.onGotResult(null, copied, pt, scale);
        }
    }

    /**
     * Listeners are not called on a tick where either map is still missing, where resolve gives no
     * named point, or where a room change is rejected.
     */
    private void processMagnetic() {
        double scale = AppConfig.signalParams.defaultErrorRange;
        GeoPoint resPt = new GeoPoint();
        Map<String, List<GeoPoint>> copied;
        synchronized (pendingLock) {
            copied = magneticResults;
        }
        if (copied == null) {
            return;
        }
        Map<String, List<GeoPoint>> copiedWifi;
        synchronized (wifiLock) {
            copiedWifi = wifiResults;
        }
        if (copiedWifi == null) {
            return;
        }

        GeoPoint pt = resolve(copiedWifi, copied);
        if (pt.isInvalidOrNoName()) {
            return;
        }
        boolean sameRoom = lastLabel.equals("") || pt.hasNoName() || pt.getName().equals(lastLabel);
        boolean reSampling = false;
        // A change of site is accepted only when lastPoint lies inside one of the polygons listed
        // for lastLabel in siteCandidates. Otherwise the fix is dropped and lastLabel stays, so a
        // later fix in the old site is handled normally.
        if (!sameRoom) {
            if (!lastPoint.isInvalid()) {
                loop:
                for (List<GeoPoint> polygon: AppConfig.siteCandidates.get(lastLabel)) {
                    if (GeometryUtils.isInsidePolygon(polygon, lastPoint)) {
                        reSampling = true;
                        break loop;
                    }
                }
            }
        }
        //如果是不同的地方，上次位置也需在有效区间内，否则忽略。
        if ((!sameRoom) && !reSampling) {
            return;
        }
        // An accepted change clears the smoother's history from the old site.
        if ((!sameRoom) && reSampling) {
            smoother.reset();
        }
        String bestLabel = null;

        if (!pt.isInvalidOrNoName()) {
            bestLabel = pt.getName();
            float siteScale = AppConfig.siteScales.get(bestLabel);
            smoother.setLastPoint(pt);
            pt = smoother.predict(siteScale);
            // 加塞一个功能，快速移动。
            if (lastPoint.isInvalidOrNoName() || !lastLabel.equals(pt.getName()) ||
                    !(Math.abs(pt.getX()-lastPoint.getX())<5&&Math.abs(pt.getY()-lastPoint.getY())<5)) {
                // Reached on a first fix, a site change, or a move of 5 or more on either axis.
                // The smoothed point is shown as is, and the extrapolation speed restarts at 0.
                speed = 0;
                double deltaX = pt.getX()-lastPoint.getX();
                double deltaY = pt.getY()-lastPoint.getY();
                // Example: moving from (0,0) to (6,8) gives a length of 10, so the direction
                // becomes (0.6, 0.8).
                double length = Math.sqrt(deltaX*deltaX+deltaY*deltaY);
                velocityX=length > 0 ? deltaX/length : 0;
                velocityY=length > 0 ? deltaY/length : 0;
                resPt = pt;
            }else {
                if (MotionDetector.moving.get()) {
                    // Speed grows by siteScale*smoothFactor per moving tick up to
                    // maxScale*siteScale; with siteScale 1: 0.3, 0.6, ... capped at 2.0 on the
                    // seventh tick.
                    speed = Math.min(speed+siteScale*smoothFactor, maxScale*siteScale);
                    resPt = new GeoPoint(pt.getX()+speed*velocityX,
                            pt.getY()+speed*velocityY, pt.getName());
                }else {
                    // Without motion, speed is held rather than reduced, so the point keeps the
                    // same offset along the last direction.
                    resPt = new GeoPoint(pt.getX()+speed*velocityX,
                            pt.getY()+speed*velocityY, pt.getName());
                }
            }
        }

        // lastPoint keeps the smoothed point, not the shifted resPt, so the next 5-unit test and
        // direction are measured between smoothed positions.
        lastLabel = pt.getName();
        lastPoint = pt;
        for (ResultListener listener : listeners) {
            // The magnetic map goes first and the Wi-Fi map second, matching the listener's
            // parameter order.
            listener.onGotResult(copied, copiedWifi, resPt, scale);
        }
    }


    /**
     * A result without a site name is ignored and the previous map is kept. Each result gets a new
     * map, so a tick already holding the old reference reads a map this callback no longer
     * touches.
     */
    private class WifiCallback implements app.wifi.ResultListener {
        @Override
        public void onResult(WifiLocator.LocationResult result) {
            if (result.siteName != null) {
                synchronized (wifiLock) {
                    wifiResults = new HashMap<>();
                    wifiResults.put(result.siteName, result.points);
                    wifiConfidence = result.residual;
                }
            }
        }
    }

    /**
     * Stores the engine's map reference as given; null results are ignored.
     */
    private class MagneticCallback implements app.magnetic.ResultListener {
        @Override
        public void onLocationsReady(Map<String, List<GeoPoint>> locations) {
            if (locations != null) {
                synchronized (pendingLock) {
                    magneticResults = locations;
                }
            }
        }
    }

    /**
     * Runs on the loop thread, so listeners receive their results there.
     */
    @Override
    protected void update() {
        if (useMagnetic) {
            processMagnetic();
        } else {
            processWifi();
        }
    }

    @Override
    public void stop() {
        pause();
        // super.stop() calls pause(), which dispatches here and returns at once because running
        // is already false.
        super.stop();
        wifiScanner.stop();
        motionSensor.stop();
        if (useMagnetic) {
            magneticEngine.stop();
        }
    }

    @Override
    public void pause() {
        // The running guard makes repeated calls no-ops; the loop is signalled before the sensors
        // are paused.
        if (!running) {
            return;
        }

        running = false;
        super.pause();
        wifiScanner.pause();
        motionSensor.pause();
        if (useMagnetic) {
            magneticEngine.pause();
        }
    }

    @Override
    public void start() {
        // Ticks can begin before any scan arrives; the Wi-Fi path then emits default points, and
        // the magnetic path stays silent.
        if (running) {
            return;
        }
        running = true;
        super.start();
        wifiScanner.start();
        motionSensor.start();
        if (useMagnetic) {
            magneticEngine.start();
        }
    }

    // Locate by looking for the overlapping of some evenly clusters.
    private GeoPoint locate(Map<String, List<GeoPoint>> wifi, Map<String, List<GeoPoint>> magnetic) {
        // For each site, keeps the magnetic candidates that lie near some Wi-Fi candidate and
        // clusters them; a site counts only if at least one large cluster survives.
        Map<String, List<List<GeoPoint>>> pointMap = new HashMap<>();
        for (String siteName : AppConfig.siteNames) {
            // A site missing from either map is skipped like an empty one.
            List<GeoPoint> wifiPoints = wifi.get(siteName);
            List<GeoPoint> magneticPoints = magnetic.get(siteName);
            if (wifiPoints == null || magneticPoints == null || wifiPoints.isEmpty() || magneticPoints.isEmpty()) {
                continue;
            }
            double stateScale = AppConfig.siteScales.get(siteName);

            // filterNear returns entries of its second argument, so wifiPoints now holds the
            // magnetic points within sqrt(2)*wifiReferenceSpacing*stateScale of a Wi-Fi point, e.g.
            // about 1.414 for 1 and 1.
            wifiPoints = filterNear(wifiPoints, magneticPoints, Math.sqrt(2.0) * AppConfig.localizationParams.wifiReferenceSpacing * stateScale);

            // Radius magneticReferenceSpacing*stateScale*2 plus 1e-6, 4 neighbors per core point; a
            // cluster must exceed the truncated neighborCount*bigClusterPercentage, e.g. 10*0.55
            // gives 5, so 6 points.
            List<List<GeoPoint>> clusters = clusterPoints(wifiPoints,
                    AppConfig.heatmapFiles.magneticReferenceSpacing * stateScale * 2.0 + 1e-6,
                    4, (int) (AppConfig.heatmapFiles.neighborCount * AppConfig.signalParams.bigClusterPercentage));
            if (clusters.isEmpty()) {
                continue;
            }
            pointMap.put(siteName, clusters);
        }

        // No site agreed: the engine, when present, is asked to reset, and an unnamed default
        // point is returned.
        if (pointMap.isEmpty()) {
            if (useMagnetic) {
                magneticEngine.requestReset();
            }
            return new GeoPoint();
        }

        // If there is a uniform cluster area, determine the location
        String determinedLocation = null;
        // With exactly one site, several clusters give only the site name, and a single cluster
        // gives its centroid named after the site. Two or more sites give a default point.
        if (pointMap.size() == 1) {
            String roomName = pointMap.keySet().iterator().next();
            List<List<GeoPoint>> clustersInRoom = pointMap.get(roomName);
            if (clustersInRoom.size() > 1) {
                determinedLocation = roomName;
            } else {
                GeoPoint pos = centroid(clustersInRoom.get(0));
                pos.setName(roomName);
                return pos;
            }
        }

        if (determinedLocation == null) {
            return new GeoPoint();
        }
        return new GeoPoint(determinedLocation);
    }

    //过滤掉噪点，只保留靠近另一组点的点。
    private List<GeoPoint> filterNear(List<GeoPoint> points, List<GeoPoint> base, double minDis) {
        // Result entries come from base, in base order; each is kept if any entry of points lies
        // within minDis plus 1e-6. An empty points list yields an empty result.
        List<GeoPoint> results = new ArrayList<>();
        for (GeoPoint p1: base) {
            boolean matched = false;
            loop:
            for (GeoPoint p2 : points) {
                if (p1.distanceTo(p2) <= minDis + 1e-6) {
                    matched = true;
                    break loop;
                }
            }
            if (matched) {
                results.add(p1);
            }
        }
        return results;
    }

    private List<List<GeoPoint>> clusterPoints(List<GeoPoint> points,
                                                      double distanceSq, int minPts, int minCount) {
        List<Set<Integer>> clusterCollection = Clustering.cluster(points, distanceSq, minPts);
        List<List<GeoPoint>> returnClusters = new ArrayList<>();
        for (Set<Integer> cluster : clusterCollection) {
            // Clusters at or below minCount are dropped; the surviving clusters keep the order of
            // their seed indexes.
            if (cluster.size() > minCount) {
                List<GeoPoint> clusterPoints = new ArrayList<>();
                for (int index : cluster) {
                    clusterPoints.add(points.get(index));
                }
                returnClusters.add(clusterPoints);
            }
        }
        return returnClusters;
    }

    private GeoPoint centroid(List<GeoPoint> candidates) {
        // Callers pass clusters built from Clustering.cluster sets, each holding at least its
        // seed, so the size is never 0 here.
        GeoPoint result = new GeoPoint(0, 0);
        for (GeoPoint point : candidates) {
            result = result.plus(point);
        }
        result = result.scale(1.0 / candidates.size());
        return result;
    }

    // Locate with a determined hint room name.
    //返回结果需要房间和楼层内的坐标。
    private GeoPoint resolveInLabel(Map<String, List<GeoPoint>> cluster, String label) {
        List<String> roomNames;
        // An empty label searches every site; otherwise only the given one. Unlike locate, it uses
        // the Wi-Fi spacing and topPositionCount for the cluster radius and size limit.
        if (label.equals("")) {
            roomNames = AppConfig.siteNames;
        } else {
            roomNames = new ArrayList<>();
            roomNames.add(label);
        }

        Map<String, List<List<GeoPoint>>> results = new HashMap<>();
        for (String roomName : roomNames) {   //循环可能的房间元素
            List<GeoPoint> origPoints = cluster.get(roomName);
            if (origPoints == null || origPoints.isEmpty()) {
                continue;
            }
            double stateScale = AppConfig.siteScales.get(roomName);

            List<List<GeoPoint>> clusters = clusterPoints(origPoints,
                    AppConfig.localizationParams.wifiReferenceSpacing * stateScale * 2.0 + 1e-6,
                    4, (int) (AppConfig.localizationParams.topPositionCount * AppConfig.localizationParams.bigClusterPercentage));
            if (clusters.isEmpty()) {
                continue;
            }
            results.put(roomName, clusters);
        }

        // A single site with one cluster yields its centroid. A single site with several clusters
        // replaces label with that site's name. Otherwise the incoming label is returned as a
        // name-only point.
        if (results.size() == 1) {
            label = results.keySet().iterator().next();
            List<List<GeoPoint>> clusterCollection = results.get(label);
            if (clusterCollection.size() == 1) {
                GeoPoint pos = centroid(clusterCollection.get(0));
                pos.setName(label);
                return pos;
            }
        }

        if (label == null) {   //什么都不是，未识别楼层
            return new GeoPoint();
        }
        //只给出楼层
        return new GeoPoint(label);
    }

    private GeoPoint resolve(Map<String, List<GeoPoint>> wifi, Map<String, List<GeoPoint>> magnetic) {
        // The fused result is used when it is valid and names a site; otherwise clustering the
        // Wi-Fi map alone is tried, limited to the name that locate returned.
        GeoPoint badLocation = locate(wifi, magnetic);
        if (!badLocation.isInvalidOrNoName()) {
            return badLocation;
        }
        return resolveInLabel(wifi, badLocation.getName());
    }

    public void addListener(ResultListener listener) {
        // Listeners are called in registration order.
        listeners.add(listener);
    }
}
