/*
 * Asks for a configured set of Android runtime permissions on behalf of one Activity and reports
 * the outcome to a Listener. The caller sets the Permission list and then calls request. A posted
 * callback checks each permission type, then either reports onGranted at once or asks the system
 * for only the missing ones under REQUEST_CODE. The Activity must forward its permission result to
 * onRequestPermissionsResult, which uses the stored listener and the same list to pick a denial
 * toast and decide whether the denial is permanent.
 */
package com.calrelor.surveymonkeyandroidsdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHandler {
    /**
     * Describes one permission: the platform permission string plus string resource ids; each
     * setter returns this so calls can be chained.
     */
    public static class Permission {
        public String type;
        public int deniedMessageId;
        public int rationaleTitleId;
        public int rationaleMessageId;

        public Permission setType(String type) {
            this.type = type;
            return this;
        }

        public Permission setDeniedMessageId(int deniedMessageId) {
            this.deniedMessageId = deniedMessageId;
            return this;
        }

        public Permission setRationaleMessageIds(int rationaleTitleId, int rationaleMessageId) {
            this.rationaleTitleId = rationaleTitleId;
            this.rationaleMessageId = rationaleMessageId;
            return this;
        }
    }

    public interface Listener {
        void onGranted();

        /**
         * permanent is true when a denied result matched a listed type and the system reports that
         * no rationale should be shown; it stays false when no denied result matched any listed
         * type.
         */
        void onDenied(boolean permanent);
    }

    public static final String TAG = "PermissionHandler";
    /**
     * Results with any other request code are ignored, so this must be the same value passed to
     * requestPermissions below.
     */
    public static final int REQUEST_CODE = 32;

    private final Activity mActivity;
    private Listener mListener;
    private List<Permission> mPermissions = new ArrayList<>();
    /**
     * Set when the system request is made; cleared on a full grant or on a denial that can still
     * be asked again.
     */
    private boolean mVisible;

    public PermissionHandler(Activity activity) {
        mActivity = activity;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // if all are granted, report success; otherwise report the first denied permission
            boolean isAllGranted = true;
            Permission permission = null;

            // permissions and grantResults are parallel arrays; an empty grantResults leaves
            // isAllGranted true and is reported as a grant.
            for (int i=0; i<grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    continue;
                } else if (permission == null) {
                    // The lookup runs only for the first denied index; if two listed entries share
                    // a type, the later one wins.
                    for (Permission p : mPermissions) {
                        if (p.type.equals(permissions[i])) {
                            permission = p;
                        }
                    }
                }
                isAllGranted = false;
            }

            if (isAllGranted) {
                mVisible = false;
                mListener.onGranted();
            } else {
                boolean permanent = false;
                if (permission != null) {
                    // If a rationale can be shown, the user may be asked again, so the toast is
                    // shown and mVisible is cleared; otherwise the denial is reported as permanent
                    // and mVisible stays set.
                    boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission.type);
                    permanent = !shouldShowRationale;
                    if (shouldShowRationale) {
                        mVisible = false;
                        Toast.makeText(mActivity, permission.deniedMessageId, Toast.LENGTH_SHORT).show();
                    }
                }

                if (mListener != null) {
                    mListener.onDenied(permanent);
                }
            }
        }
    }

    public void request(final Listener listener) {
        // A Handler built with no Looper argument uses the current thread's looper, so request
        // must be called on a looper thread, and the listener fires only after request has
        // returned.
        new Handler().post(() -> requestMissingPermissions(listener));
    }

    public void setRequestPermissions(List<Permission> permissions) {
        mPermissions = permissions;
    }

    private void requestMissingPermissions(Listener listener) {
        boolean isAllGranted = true;
        List<String> permissionsToRequest = new ArrayList<>();
        for (Permission permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission.type) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission.type);
                isAllGranted = false;
            }
        }

        if (isAllGranted) {
            listener.onGranted();
            return;
        }
        // The listener is kept only when a system request is actually made, because that result
        // arrives later through onRequestPermissionsResult.
        mListener = listener;
        mVisible = true;

        int size = permissionsToRequest.size();
        // Example: with camera and location listed and only camera already granted, the array
        // holds just the location type.
        ActivityCompat.requestPermissions(mActivity, permissionsToRequest.toArray(new String[size]), REQUEST_CODE);
    }
}
