/*
 * Drives the real account backends that GameActivity creates in onCreate, reached through the
 * SystemAccounts_android singleton, with the accounts web service started before each test. Play
 * Games tests sign in through SignInGoogle, idle the main looper so posted results land, and read
 * the client info object, which the backend updates in place. Web sign-in tests open the sign-in
 * dialog, feed URLs to its WebViewClient and wait for the dialog to close, since the redirect page
 * is read off the UI thread. Cookies and the requested orientation are checked as side effects of
 * sign-out and sign-in.
 */
package com.dorririx.sky.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorririx.sky.GameActivity;
import com.dorririx.sky.R;
import com.dorririx.sky.SystemAccounts_android;
import com.dorririx.sky.stubs.AccountsWebService;
import com.google.android.gms.games.LocalPlayers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * Play Games, achievements and web sign-in, run through SystemAccounts_android as GameActivity
 * sets it up.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest
{
    /**
     * Expected page URLs in the assertions are built from these two endpoints plus query
     * parameters.
     */
    private static final String SIGN_IN_URL = "https://accounts.service.example/account/auth/oauth_signin";
    private static final String REDIRECT_URL = "https://accounts.service.example/account/auth/oauth_redirect";

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private SystemAccounts_android accounts;

    @Before
    public void setUp() throws Exception
    {
        // The service is started before the activity, so the backends created in onCreate can
        // reach it.
        AccountsWebService.start();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        accounts = SystemAccounts_android.getInstance();
        // Runs the work posted by the first onResume, so each test starts from the backends'
        // settled state.
        idle();
    }

    private static void idle()
    {
        // Robolectric's main looper runs posted tasks only when told to, so every asynchronous
        // step in these tests needs an idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SystemAccountInterface account(SystemAccountType type)
    {
        return accounts.GetAccount(type);
    }

    /**
     * Returns the same client info object the backend keeps updating, so later assertions on it
     * see later state changes.
     */
    private SystemAccountClientInfo signInPlayGames()
    {
        accounts.SignInGoogle();
        idle();
        return accounts.GetGoogleClientInfo();
    }

    @Test
    public void playGamesSignInGivesPlayerAndServerCode()
    {
        SystemAccountClientInfo info = signInPlayGames();

        assertEquals(SystemAccountClientState.kSystemAccountClientState_SignedIn, info.state);
        assertTrue(info.alias.startsWith("Player "));
        // The signature has the form web client id, "/", account id, "/", and then a further part
        // that the test does not pin.
        assertTrue(info.signature.startsWith(activity.getString(R.string.default_web_client_id) + "/" + info.accountId + "/"));
        assertNull(info.error);

        // A later resume finds the player signed in and keeps the signature.
        String signature = info.signature;
        // Pausing and resuming the activity runs onResume on every backend again.
        controller.pause().resume();
        idle();
        assertEquals(SystemAccountClientState.kSystemAccountClientState_SignedIn, info.state);
        assertEquals(signature, info.signature);

        accounts.SignOutGoogle();
        idle();
        assertEquals(SystemAccountClientState.kSystemAccountClientState_SignedOut, info.state);
        // Signing out clears the signature as well as the state.
        assertNull(info.signature);
    }

    @Test
    public void playGamesResumeWhenNotSignedInIsSignedOut()
    {
        SystemAccountClientInfo info = accounts.GetGoogleClientInfo();
        assertEquals(SystemAccountClientState.kSystemAccountClientState_SignedOut, info.state);
        // A Play Games backend that never signed in reports an empty account id; a web backend
        // keeps null instead, as the no-token test shows.
        assertEquals("", info.accountId);
    }

    @Test
    public void playGamesWithoutServerCodeOrPlayerIsNotSignedIn()
    {
        GooglePlayGames games = (GooglePlayGames) account(SystemAccountType.kSystemAccountType_GooglePlayGames);
        // Signed in to Play Games outside the game: the silent check on resume has no server code.
        LocalPlayers.setSignedIn(activity, true);
        games.onResume();
        idle();
        assertEquals(SystemAccountClientState.kSystemAccountClientState_SignedOut, games.GetClientInfo().state);

        // The player request fails after the check found the player signed in.
        signInPlayGames();
        // Order matters: onResume comes before the flag is cleared, and idle after, so the queued
        // work meets a player who is no longer signed in.
        games.onResume();
        LocalPlayers.setSignedIn(activity, false);
        idle();
        assertEquals(SystemAccountClientState.kSystemAccountClientState_Error, games.GetClientInfo().state);
    }

    @Test
    public void playGamesIsNotAvailableForAnotherType()
    {
        GooglePlayGames games = new GooglePlayGames();
        // A Play Games backend built for any type other than kSystemAccountType_GooglePlayGames
        // reports NotAvailable once it resumes.
        games.Initialize(activity, accounts, SystemAccountType.kSystemAccountType_Google);
        games.onResume();
        idle();
        assertEquals(SystemAccountClientState.kSystemAccountClientState_NotAvailable, games.GetClientInfo().state);
    }

    @Test
    public void achievementsUnlockAndProgress()
    {
        signInPlayGames();
        GooglePlayGames games = (GooglePlayGames) account(SystemAccountType.kSystemAccountType_GooglePlayGames);

        assertTrue(games.UnlockAchievement("first_flight", 1.0));
        assertTrue(games.UnlockAchievement("candles", 0.423));
        // Progress 1.0 and 0.9941 both end up unlocked, while 0.423 is kept as an incremental step
        // count that the assertions below read back.
        assertTrue(games.UnlockAchievement("almost", 0.9941));
        idle();
        // The first read after a change reloads the list; the next one sees it.
        games.IsAchievementUnlocked("first_flight");
        idle();

        assertTrue(games.IsAchievementUnlocked("first_flight"));
        // The lookup ignores case: "ALMOST" finds the achievement unlocked as "almost".
        assertTrue(games.IsAchievementUnlocked("ALMOST"));
        assertFalse(games.IsAchievementUnlocked("candles"));
        assertEquals(43, games.GetAchievement("candles").getCurrentSteps());
        assertFalse(games.IsAchievementUnlocked("unknown"));
    }

    @Test
    public void failedCompletionIsNotReissuedWithoutEnd()
    {
        GooglePlayGames games = (GooglePlayGames) account(SystemAccountType.kSystemAccountType_GooglePlayGames);
        assertTrue(games.UnlockAchievement("first_flight", 1.0));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Nobody is signed in here, so the unlock's completion fails. At most three single tasks
        // are run, and the looper must then be idle; a failure path that kept posting new tasks
        // would leave it busy.
        for (int i = 0; i < 3 && !looper.isIdle(); i++)
        {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
    }

    @Test
    public void showAchievementsStartsTheirIntent()
    {
        account(SystemAccountType.kSystemAccountType_GooglePlayGames).ShowAchievementsUI();
        idle();
        // The achievements screen is started for a result; the test pins the request code the
        // backend uses.
        assertEquals(145, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    private static WebResourceRequest request(String url)
    {
        // A main-frame GET request with a user gesture and no headers, so only the URL differs
        // between calls.
        return new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private WebView signInWebView(SystemAccountInterface account)
    {
        account.SignIn();
        idle();
        // The sign-in dialog's web view is found by its resource id in the most recent dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.account_sign_in_web_view);
    }

    private static boolean open(WebView web, String url)
    {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the client handled the URL itself; false lets the web view load it.
        return client.shouldOverrideUrlLoading(web, request(url));
    }

    /** Idles the main looper until the dialog closes: the redirect page is read off it. */
    private static void awaitDismissed(Dialog dialog) throws InterruptedException
    {
        // Up to 500 rounds of 10 ms, about five seconds. Sleeping gives the background page read
        // time to finish, and idling runs the dismissal it posts.
        for (int i = 0; i < 500 && dialog.isShowing(); i++)
        {
            Thread.sleep(10);
            idle();
        }
    }

    private static String lastUrl(WebView web)
    {
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void webSignInReadsTheAccountFromTheRedirect() throws InterruptedException
    {
        SystemAccountInterface google = account(SystemAccountType.kSystemAccountType_Google);
        WebView web = signInWebView(google);
        Dialog dialog = ShadowDialog.getLatestDialog();

        // The type parameter is the enum name without its prefix, and the token is empty while the
        // account has no signature.
        assertEquals(SIGN_IN_URL + "?type=Google&token=", lastUrl(web));
        assertEquals(SystemAccountClientState.kSystemAccountClientState_SigningIn, google.GetClientInfo().state);
        // While the dialog is up, the flag is set and portrait is already requested, so
        // GameActivity's onResume keeps portrait if the app comes back.
        assertTrue(activity.portraitOnResume);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        // A redirect carrying an id, a URL-encoded alias and a token is handled by the client,
        // which returns true instead of loading the page in the view.
        assertTrue(open(web, REDIRECT_URL + "?id=acc-7&alias=Ann%20Lee&token=tok-1"));
        // The UI thread does not wait for the page.
        assertEquals(SystemAccountClientState.kSystemAccountClientState_SigningIn, google.GetClientInfo().state);
        assertTrue(dialog.isShowing());
        awaitDismissed(dialog);

        SystemAccountClientInfo info = google.GetClientInfo();
        assertEquals(SystemAccountClientState.kSystemAccountClientState_SignedIn, info.state);
        assertEquals("acc-7", info.accountId);
        assertEquals("Ann Lee", info.alias);
        // The redirect's token becomes the signature; the alias arrives decoded, with its space
        // restored.
        assertEquals("tok-1", info.signature);
        assertFalse(dialog.isShowing());
        // Closing the dialog clears the portrait flag.
        assertFalse(activity.portraitOnResume);
    }

    @Test
    public void webSignInRedirectWithoutTokenStaysSignedOut() throws InterruptedException
    {
        SystemAccountInterface steam = account(SystemAccountType.kSystemAccountType_Steam);
        WebView web = signInWebView(steam);
        // A redirect without a token leaves the backend signed out, with accountId still null.
        assertTrue(open(web, REDIRECT_URL + "?id=acc-7"));
        awaitDismissed(ShadowDialog.getLatestDialog());
        assertEquals(SystemAccountClientState.kSystemAccountClientState_SignedOut, steam.GetClientInfo().state);
        assertNull(steam.GetClientInfo().accountId);
    }

    @Test
    public void dismissingTheDialogOrReachingSonysHomepageCancels()
    {
        SystemAccountInterface apple = account(SystemAccountType.kSystemAccountType_Apple);
        signInWebView(apple);
        // Cancelling the dialog, as the back key would, ends the sign-in: the state returns to
        // SignedOut and the portrait flag is cleared.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(SystemAccountClientState.kSystemAccountClientState_SignedOut, apple.GetClientInfo().state);
        assertFalse(activity.portraitOnResume);

        SystemAccountInterface sony = account(SystemAccountType.kSystemAccountType_Sony);
        WebView web = signInWebView(sony);
        // For this one type, reaching its own homepage counts as a cancel: the URL is handled, the
        // state goes to SignedOut and the dialog closes.
        assertTrue(open(web, "https://www.playstation.com/en-us/"));
        idle();
        assertEquals(SystemAccountClientState.kSystemAccountClientState_SignedOut, sony.GetClientInfo().state);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Any other page loads in the web view.
        SystemAccountInterface twitch = account(SystemAccountType.kSystemAccountType_Twitch);
        // The same kind of URL under another type is not handled, so it loads in the web view.
        assertFalse(open(signInWebView(twitch), "https://www.playstation.com/"));
    }

    @Test
    public void refreshCredentialsPromptsForLoginThenReturnsToSignIn()
    {
        SystemAccountInterface nintendo = account(SystemAccountType.kSystemAccountType_Nintendo);
        // RefreshCredentials opens the dialog with prompt=login. A redirect at that stage does not
        // sign in; it reloads the plain sign-in page and leaves the dialog open.
        nintendo.RefreshCredentials();
        idle();
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.account_sign_in_web_view);
        assertEquals(SIGN_IN_URL + "?type=Nintendo&token=&prompt=login", lastUrl(web));

        assertTrue(open(web, REDIRECT_URL));
        assertEquals(SIGN_IN_URL + "?type=Nintendo&token=", lastUrl(web));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signOutByType()
    {
        CookieManager cookies = CookieManager.getInstance();

        SystemAccountInterface google = account(SystemAccountType.kSystemAccountType_Google);
        google.SignOut();
        idle();
        assertEquals(SystemAccountClientState.kSystemAccountClientState_SignedOut, google.GetClientInfo().state);
        // After this type signs out, the next sign-in asks to select an account; the next
        // assertions show that another type gets no prompt parameter.
        assertEquals(SIGN_IN_URL + "?type=Google&token=&prompt=select_account", lastUrl(signInWebView(google)));

        // Cookies are set for two hosts, and signing out of one type must remove only its own
        // host's cookie.
        cookies.setCookie("https://www.facebook.com", "c_user=42");
        cookies.setCookie("https://appleid.apple.com", "myacinfo=1");
        SystemAccountInterface facebook = account(SystemAccountType.kSystemAccountType_Facebook);
        facebook.SignOut();
        idle();
        assertEquals(SystemAccountClientState.kSystemAccountClientState_SignedOut, facebook.GetClientInfo().state);
        // getCookie returns null once no cookies remain, and String.valueOf turns that into
        // "null", so contains can still be called.
        assertFalse(String.valueOf(cookies.getCookie("https://www.facebook.com")).contains("c_user=42"));
        assertEquals("myacinfo=1", cookies.getCookie("https://appleid.apple.com"));
        assertEquals(SIGN_IN_URL + "?type=Facebook&token=", lastUrl(signInWebView(facebook)));

        // A type outside the web list clears every cookie.
        OAuth other = new OAuth();
        // An OAuth backend is built directly for a type that SystemAccounts_android gives none.
        // Its sign-out clears every cookie, so the other host's cookie is gone too.
        other.Initialize(activity, accounts, SystemAccountType.kSystemAccountType_AppleGameCenter);
        other.SignOut();
        idle();
        assertEquals(SystemAccountClientState.kSystemAccountClientState_SignedOut, other.GetClientInfo().state);
        assertNull(cookies.getCookie("https://appleid.apple.com"));
    }
}
