/*
 * Hosts the game and wires its parts together. The static block loads the native library when the
 * class loads. onCreate builds the UI service, initializes the accounts and analytics singletons
 * and creates the AR camera handler, and onResume and onDestroy pass the lifecycle on to them.
 * Permissions can be asked for in two ways that share only PermissionCallback: the system dialog,
 * whose answer arrives in onRequestPermissionsResult, or the app's settings page, whose outcome
 * onResume reads back with checkSelfPermission. Each way keeps one pending callback and clears it
 * before calling it, so one request reports at most once.
 */
package com.dorririx.sky;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.dorririx.sky.ui.ARCameraHandler;

/**
 * The app's start. Loads the engine's native library, creates the app's parts and forwards the
 * lifecycle and permission results to them.
 */
public class GameActivity extends Activity
{
    /**
     * A static initializer runs once, when the class is loaded, so the library is in place before
     * onCreate or any instance method runs.
     */
    static
    {
        System.loadLibrary("engine");
    }

    /**
     * Both permission paths use this callback. The grant results line up index by index with the
     * permissions array.
     */
    public interface PermissionCallback
    {
        void onPermissionsResult(String[] permissions, int[] grantResults);
    }

    /**
     * Tags the dialog request; onRequestPermissionsResult ignores results that carry any other
     * code.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    /** Set by OAuth while its sign-in dialog is up; onResume keeps the portrait orientation then. */
    public boolean portraitOnResume;

    private SystemUI_android m_systemUI;
    private ARCameraHandler m_arCameraHandler;
    private PermissionCallback m_permissionCallback;
    /**
     * Kept until onResume reads it back, because the settings page gives no result of its own.
     */
    private String[] m_settingsPermissions;
    /**
     * A non-null value here is the only sign onResume has that the user is coming back from the
     * settings page.
     */
    private PermissionCallback m_settingsCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_systemUI = new SystemUI_android(this);
        // Order matters: backend updates reach the account panel through getSystemUI(), so
        // m_systemUI is set before the accounts are initialized.
        SystemAccounts_android.getInstance().Initialize(this);
        SystemAnalytics_android.getInstance().Initialize(this);
        m_arCameraHandler = new ARCameraHandler(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The orientation is requested again on every resume while the flag holds, so it still
        // applies after returning from another screen during sign-in.
        if (portraitOnResume)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        if (m_settingsCallback != null)
        {
            // Back from the app's settings page: report the permissions' current state.
            PermissionCallback callback = m_settingsCallback;
            String[] permissions = m_settingsPermissions;
            // Cleared before the callback runs, so a resume caused by the callback's own work does
            // not report a second time.
            m_settingsCallback = null;
            int[] grantResults = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++)
            {
                // checkSelfPermission gives PERMISSION_GRANTED or PERMISSION_DENIED, the same int
                // form the dialog path delivers, so checkResultPermissions handles both paths
                // alike.
                grantResults[i] = checkSelfPermission(permissions[i]);
            }
            callback.onPermissionsResult(permissions, grantResults);
        }
        // Resume work goes to the accounts first and the AR handler second, and both come after
        // any pending settings result has been reported.
        SystemAccounts_android.getInstance().onResume();
        m_arCameraHandler.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // The handler is torn down before super.onDestroy, while the activity is still fully
        // alive.
        m_arCameraHandler.onDestroy();
        super.onDestroy();
    }

    public SystemUI_android getSystemUI()
    {
        return m_systemUI;
    }

    public ARCameraHandler getARCameraHandler()
    {
        return m_arCameraHandler;
    }

    /**
     * Points to pixels by the display density.
     */
    public static float AppleConvertAndroidScale(float points)
    {
        // Uses the system resources' density, not the activity's. For example, at density 2.75, 16
        // points become 44 pixels.
        return points * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The display cutout's safe insets, or zero without a cutout.
     */
    public Rect GetSafeAreaInsets()
    {
        // getRootWindowInsets is null while the decor view is not yet attached; that case, and a
        // display without a cutout, both give an all-zero Rect.
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = (insets != null) ? insets.getDisplayCutout() : null;
        if (cutout == null)
        {
            return new Rect();
        }
        // The Rect carries inset widths in its left, top, right and bottom fields, not screen
        // coordinates.
        return new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
    }

    public int getDisplayWidth()
    {
        return getRealMetrics().widthPixels;
    }

    public int getDisplayHeight()
    {
        return getRealMetrics().heightPixels;
    }

    private DisplayMetrics getRealMetrics()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the whole display, including areas under system bars, which
        // getMetrics leaves out.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public void requestPermissions(String[] permissions, PermissionCallback callback)
    {
        // Only one callback is held, so a second request made before the first is answered
        // replaces the earlier callback.
        m_permissionCallback = callback;
        requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The super call runs first. The callback is taken and cleared before it is called, so a
        // request made from inside it starts clean.
        if (requestCode == PERMISSIONS_REQUEST_CODE && m_permissionCallback != null)
        {
            PermissionCallback callback = m_permissionCallback;
            m_permissionCallback = null;
            callback.onPermissionsResult(permissions, grantResults);
        }
    }

    /**
     * Opens the app's settings page; on return, onResume reports the permissions' current state.
     */
    public void requestPermissionsThroughSettings(String[] permissions, PermissionCallback callback)
    {
        m_settingsPermissions = permissions;
        m_settingsCallback = callback;
        // The package URI names this app, so the intent opens this app's own details page, where
        // the user can grant permissions by hand.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    public boolean checkResultPermissions(int[] grantResults)
    {
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        // An empty array gives false; the platform delivers empty results when the request is
        // interrupted. For example, {GRANTED, DENIED} returns false at the second entry.
        return grantResults.length > 0;
    }

    public boolean shouldShowRequestPermissionsRationale(String[] permissions)
    {
        for (String permission : permissions)
        {
            // True as soon as any one permission wants a rationale; an empty array gives false.
            if (shouldShowRequestPermissionRationale(permission))
            {
                return true;
            }
        }
        return false;
    }
}
