/*
 * Caps how far a smoothed position may move per call: setLastPoint stores the latest raw point,
 * and predict moves the smoothed point toward it by at most speedFactor times h per elapsed
 * second.
 */
package app.common;

public class PositionSmoother {
    private GeoPoint lastPoint = null; // 该 lastPoint 为滤波前
    private long lastTime = 0L;
    private GeoPoint smoothed = null; // 该 smoothedPoint 为滤波后的结果

    public PositionSmoother() { }

    public void setLastPoint(GeoPoint lastPoint) {
        this.lastPoint = lastPoint;
    }

    public void reset() {
        this.lastPoint = null;
        this.lastTime = 0;
        this.smoothed = null;
    }

    public GeoPoint predict(double h) {
        if (lastPoint == null) return null;

        // The first call after construction or reset returns a copy of the raw point and starts
        // the clock.
        if (smoothed == null) {
            lastTime = System.currentTimeMillis();
            smoothed = lastPoint.copy();
            return smoothed;
        } else {
            double v0 = AppConfig.LocalizationParams.speedFactor;
            GeoPoint smoothed = lastPoint.copy();
            double dist = smoothed.distanceTo(this.smoothed);
            double v = v0 * h * (System.currentTimeMillis() - lastTime) / 1000.;
            // Beyond the allowed step the output moves toward the raw point by exactly v: with
            // speedFactor 2, h 1 and 500 ms elapsed, v is 1, so from (0,0) toward (3,4) it reaches
            // (0.6, 0.8).
            if (dist > v) {
                smoothed.setX(this.smoothed.getX() + (smoothed.getX() - this.smoothed.getX()) * v / dist);
                smoothed.setY(this.smoothed.getY() + (smoothed.getY() - this.smoothed.getY()) * v / dist);
                lastTime = System.currentTimeMillis();
                this.smoothed = smoothed;
                return this.smoothed;
            } else {
                lastTime = System.currentTimeMillis();
                this.smoothed = smoothed;
                return this.smoothed;
            }
        }
    }
}
