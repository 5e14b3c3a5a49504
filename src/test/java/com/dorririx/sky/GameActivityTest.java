/*
 * Starts GameActivity through Robolectric's full create, start and resume path, then checks what
 * onCreate wires up. The launcher intent must resolve to it, and the UI service must read string
 * resources. A web account backend must exist and start signed out, and analytics must have an id.
 * The AR camera handler must reach the engine, whose printed lines EngineLog captures.
 */
package com.dorririx.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dorririx.sky.accounts.SystemAccountClientState;
import com.dorririx.sky.accounts.SystemAccountType;
import com.dorririx.sky.stubs.AccountsWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: Android launches GameActivity, which loads the engine and creates the app's parts.
 * This is also the app's start command (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
    @Test
    public void launcherStartsGameActivityWithItsParts() throws Exception
    {
        // The accounts web service is started before the activity is built, so it is already
        // running when onCreate initializes the account backends.
        AccountsWebService.start();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        List<ResolveInfo> launchers = activity.getPackageManager().queryIntentActivities(launcher, 0);
        // The first activity matching the launcher intent in this package must be GameActivity.
        assertEquals(GameActivity.class.getName(), launchers.get(0).activityInfo.name);

        assertEquals("Close", activity.getSystemUI().LocalizeString("system_button_close"));
        assertEquals(SystemAccountClientState.kSystemAccountClientState_SignedOut,
                SystemAccounts_android.getInstance().GetAccount(SystemAccountType.kSystemAccountType_Twitch).GetClientInfo().state);
        assertNotNull(SystemAnalytics_android.getInstance().GetUserId());

        // try-with-resources puts System.out back even if the assertion inside fails.
        try (EngineLog engine = new EngineLog())
        {
            activity.getARCameraHandler().onStopARCameraNative();
            // take keeps only lines that start with "engine: ", strips that prefix, and then
            // empties the buffer.
            assertEquals(List.of("onStopARCamera"), engine.take());
        }
    }
}
