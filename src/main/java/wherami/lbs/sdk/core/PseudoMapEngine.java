/*
 * Simulates movement: initialize gathers the Wi-Fi reference points of each fingerprint site,
 * picks one site and a random start, and builds a 500 ms PeriodicTask that start and stop resume
 * and pause, so initialize must run first. Each tick moves position a fixed distance toward
 * target, draws a new random target on arrival, and reports the position.
 */
package wherami.lbs.sdk.core;

import app.common.AppConfig;
import app.common.GeoPoint;
import app.tracking.PeriodicTask;
import app.wifi.FingerprintLoader;
import app.wifi.model.ScanBatch;
import app.wifi.model.ScanRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import wherami.lbs.sdk.data.Location;

/**
 * A stand-in position source for the Random mock mode: walks from one loaded Wi-Fi reference point
 * of a site to another at walkingSpeedMps metres per second and reports where it is every tick.
 */
public class PseudoMapEngine extends MapEngine {
    private static final long TICK_MS = 500;
    private final double walkingSpeedMps;
    private final Random random = new Random();
    private String site;
    private List<GeoPoint> points;
    private GeoPoint position;
    private GeoPoint target;
    private PeriodicTask walker;

    PseudoMapEngine(Map<String, Object> options) {
        Object speed = options.get("walkingSpeedMps");
        // Any Number type is accepted; an absent or non-numeric option gives 1.0.
        walkingSpeedMps = speed instanceof Number ? ((Number) speed).doubleValue() : 1.0;
    }

    /**
     * Picks a site at random among those with reference points; throws when none has any.
     */
    @Override
    public void initialize() {
        List<String> sites = new ArrayList<String>();
        List<List<GeoPoint>> sitePoints = new ArrayList<List<GeoPoint>>();
        try {
            for (Map.Entry<String, ScanBatch> entry : FingerprintLoader.loadFingerprints().entrySet()) {
                List<GeoPoint> refs = new ArrayList<GeoPoint>();
                for (ScanRecord scan : entry.getValue().getScans()) {
                    refs.add(scan.location);
                }
                if (!refs.isEmpty()) {
                    sites.add(entry.getKey());
                    sitePoints.add(refs);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("No reference points loaded", e);
        }
        if (sites.isEmpty()) {
            throw new IllegalStateException("No reference points loaded");
        }
        int index = random.nextInt(sites.size());
        site = sites.get(index);
        points = sitePoints.get(index);
        position = points.get(random.nextInt(points.size())).copy();
        // target equals position, so the first walk finds zero distance and draws a real target.
        target = position;
        walker = new PeriodicTask(TICK_MS) {
            @Override
            protected void update() {
                walk();
            }
        };
    }

    @Override
    public void start() {
        walker.start();
    }

    @Override
    public void stop() {
        walker.pause();
    }

    private void walk() {
        // The site's scale turns metres into site units.
        double step = walkingSpeedMps * AppConfig.siteScales.get(site) * TICK_MS / 1000.0;
        // The new target may be the current point again; then the distance is 0, the position
        // stays, and the same place is reported.
        if (position.distanceTo(target) < 1e-9) {
            target = points.get(random.nextInt(points.size()));
        }
        double distance = position.distanceTo(target);
        // Within one step the walker lands exactly on the target; otherwise it moves step along
        // the direction, e.g. from (0,0) toward (3,4) with step 1 it reaches (0.6,0.8).
        if (distance <= step) {
            position = target.copy();
        } else {
            position = new GeoPoint(position.getX() + (target.getX() - position.getX()) * step / distance,
                    position.getY() + (target.getY() - position.getY()) * step / distance, site);
        }
        report(new Location(site, position.getX(), position.getY()));
    }
}
