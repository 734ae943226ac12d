package com.galvetro.sdk;

/**
 *   Generic helper class that can determine if the users level (elevation) is changing widely
 *   (as in, going up or down an elevator).
 */
interface ElevationMonitor {
    /**
     * True while the user's level is not changing widely, as on an elevator.
     */
    public boolean isStable();
    public void start();
    public void stop();
}
