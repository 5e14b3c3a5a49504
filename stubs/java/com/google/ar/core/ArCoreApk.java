/*
 * Stand-in for ARCore (com.google.ar:core), a device service that is not served: only the members
 * this app calls. A plain device that is supported and installed, offers a few camera configs, has
 * no depth, sees one floor plane and finds every image of its database.
 */
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

public class ArCoreApk {
    public enum Availability {
        SUPPORTED_INSTALLED;

        public boolean isTransient() {
            return false;
        }

        public boolean isSupported() {
            return true;
        }
    }

    public enum InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED
    }

    private static final ArCoreApk s_instance = new ArCoreApk();

    public static ArCoreApk getInstance() {
        return s_instance;
    }

    public Availability checkAvailability(Context context) {
        return Availability.SUPPORTED_INSTALLED;
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
        return InstallStatus.INSTALLED;
    }
}
