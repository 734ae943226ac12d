package com.galvetro.sdk;

import android.content.Context;
import android.os.Build;

import com.google.ar.core.ArCoreApk;

/**
 * Whether AR navigation can run on this device.
 */
public class ArAvailability {
    /**
     * The ARCore check of the map's AR button, answered at once: an answer still being worked out
     * counts as not available.
     */
    public static boolean isAvailable(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && ArCoreApk.getInstance().checkAvailability(context).isSupported();
    }
}
