// Stand-in for ARCore's com.google.ar.core.ArCoreApk: answers the availability set with
// setAvailability (unsupported until then); requestInstall succeeds only where ARCore is installed.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

public class ArCoreApk {
    public enum Availability {
        UNKNOWN_CHECKING,
        UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_INSTALLED;

        public boolean isTransient() {
            return this == UNKNOWN_CHECKING;
        }

        public boolean isSupported() {
            return name().startsWith("SUPPORTED");
        }
    }

    public enum InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    private volatile Availability availability = Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    /**
     * This ignores the context and returns the value given to setAvailability; ARCore's own method
     * checks the device instead.
     */
    public Availability checkAvailability(Context context) {
        return availability;
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
        if (availability != Availability.SUPPORTED_INSTALLED) {
            throw new IllegalStateException("ARCore cannot be installed: " + availability);
        }
        return InstallStatus.INSTALLED;
    }

    /** Stand-in only: what the device reports. */
    public void setAvailability(Availability availability) {
        this.availability = availability;
    }
}
