/*
 * Runs PermissionHandler under Robolectric inside a minimal activity that forwards permission
 * results to it, the way a caller wires it. Each test sets up a camera permission with a denial
 * message and an internet permission that is already granted, then calls request with a listener
 * that records each outcome as a string. Where a system request is made, the test answers it
 * through the activity. The assertions pin which permissions are asked for, the listener's
 * outcome, any denial toast, and whether the handler stays visible.
 */
package com.calrelor.surveymonkeyandroidsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dorririx.sky.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * PermissionHandler as its callers run it: their Activity forwards the permission results to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionHandlerTest
{
    /**
     * Without this forwarding, the handler would never see the answer to the system request it
     * starts.
     */
    public static class CallerActivity extends Activity
    {
        PermissionHandler handler;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
            handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private CallerActivity activity;
    private PermissionHandler handler;
    /**
     * Comparing the whole list checks that the listener was called exactly once and with which
     * outcome.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final PermissionHandler.Listener listener = new PermissionHandler.Listener()
    {
        @Override
        public void onGranted()
        {
            outcomes.add("granted");
        }

        @Override
        public void onDenied(boolean permanent)
        {
            outcomes.add(permanent ? "denied permanently" : "denied");
        }
    };

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(CallerActivity.class).setup().get();
        handler = new PermissionHandler(activity);
        activity.handler = handler;
        List<PermissionHandler.Permission> permissions = new ArrayList<>();
        // The denial message uses an existing string resource, so the toast text can be compared
        // with its resolved value.
        permissions.add(new PermissionHandler.Permission().setType(Manifest.permission.CAMERA).setDeniedMessageId(R.string.account_panel_link_error_state));
        permissions.add(new PermissionHandler.Permission().setType(Manifest.permission.INTERNET));
        handler.setRequestPermissions(permissions);
        // With INTERNET already granted, only CAMERA is left to request; requestAndAnswer checks
        // that the request holds only CAMERA.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    /** Requests and answers the system's dialog for the camera with the given result. */
    private void requestAndAnswer(int result)
    {
        handler.request(listener);
        // Posted work is run before the shadow is asked for the recorded request.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow records the last requestPermissions call together with its request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(request.requestedPermissions));
        // The handler is visible while the system request is pending.
        assertTrue(handler.isVisible());
        // The answer is fed back with the handler's own request code, as the platform would
        // deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void grantedPermissionsReportGranted()
    {
        // When every permission is already granted, the listener hears "granted" and no system
        // request is made at all.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        handler.request(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("granted"), outcomes);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionIsRequestedThenGranted()
    {
        requestAndAnswer(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("granted"), outcomes);
        assertFalse(handler.isVisible());
    }

    @Test
    public void denialWithRationaleToastsAndIsNotPermanent()
    {
        // With a rationale due, a denial counts as temporary: the configured message is toasted
        // and the handler hides.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        requestAndAnswer(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("denied"), outcomes);
        assertEquals(activity.getString(R.string.account_panel_link_error_state), ShadowToast.getTextOfLatestToast());
        assertFalse(handler.isVisible());
    }

    @Test
    public void denialWithoutRationaleIsPermanent()
    {
        // With no rationale due after a denial, the outcome is reported as permanent, no toast is
        // shown, and the handler stays visible.
        requestAndAnswer(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("denied permanently"), outcomes);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(handler.isVisible());
    }
}
