package app.motion;

import app.wifi.model.SignalSample;

/**
 * Callers pass NaN for every value a given stage does not compute.
 */
public class SamplePoint {
    public SamplePoint(SignalSample sample, double m, double sm, double rm, double sd, double ts) {
        // The sample and its values are not kept.
    }
}
