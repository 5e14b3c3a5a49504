package com.dorririx.sky.accounts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorririx.sky.GameActivity;
import com.dorririx.sky.R;
import com.dorririx.sky.SystemAccounts_android;
import com.dorririx.sky.SystemIO_android;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth sign-in in a WebView dialog. The account result is read as JSON from the service's
 * redirect page.
 */
public class OAuth implements SystemAccountInterface {

    private GameActivity m_activity;

    private SystemAccountClientInfo m_accountClientInfo;

    private UpdateClientInfoCallback m_callback;
    String redirectUrl;
    String loginUrl;
    private int m_previousOrientation;
    private String m_prompt;
    String loginUrlAfterPrompt;
    /**
     * While true, dismissing the dialog reports a cancel. It is cleared just before the dialog is
     * dismissed after a redirect.
     */
    volatile boolean dialogCancelled;

    public OAuth() {
    }

    @Override
    public SystemAccountInterface Initialize(final GameActivity activity, UpdateClientInfoCallback callback, SystemAccountType accountType) {
        m_activity = activity;
        m_callback = callback;
        m_accountClientInfo = new SystemAccountClientInfo();
        m_accountClientInfo.accountType = accountType;
        // The initial SignedOut state is reported synchronously from Initialize.
        m_accountClientInfo.state = SystemAccountClientState.kSystemAccountClientState_SignedOut;

        // Report the initial state right away
        m_callback.UpdateClientInfo(m_accountClientInfo);

        return this;
    }

    @Override
    public SystemAccountClientInfo GetClientInfo() {
        return m_accountClientInfo;
    }


    @Override
    public void SignIn() {
        m_accountClientInfo.state = SystemAccountClientState.kSystemAccountClientState_SigningIn;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_callback.UpdateClientInfo(m_accountClientInfo);
                StartFlow();
            }
        });
    }

    @Override
    public void SignOut() {
        // Account types not listed below clear all cookies on sign out
        boolean clearAllCookies = true;
        boolean expireFacebookCookie = false;
        switch (m_accountClientInfo.accountType) {
            case kSystemAccountType_Apple:
            case kSystemAccountType_AppleVN:
            case kSystemAccountType_Google:
            case kSystemAccountType_Nintendo:
            case kSystemAccountType_Sony:
            case kSystemAccountType_Steam:
            case kSystemAccountType_Twitch:
                clearAllCookies = false;
                break;
            case kSystemAccountType_Facebook:
                expireFacebookCookie = true;
                clearAllCookies = false;
                break;
        }
        // When all cookies are cleared, SignedOut is reported only after removeAllCookies calls
        // back. That update is reposted to the UI thread.
        if (clearAllCookies) {
            m_accountClientInfo.state = SystemAccountClientState.kSystemAccountClientState_SigningOut;
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_accountClientInfo.state = SystemAccountClientState.kSystemAccountClientState_SigningOut;
                    m_callback.UpdateClientInfo(m_accountClientInfo);
                    CookieManager cm = CookieManager.getInstance();
                    cm.removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {
                            m_accountClientInfo.state = SystemAccountClientState.kSystemAccountClientState_SignedOut;
                            m_activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_accountClientInfo.state = SystemAccountClientState.kSystemAccountClientState_SignedOut;
                                    m_callback.UpdateClientInfo(m_accountClientInfo);
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // The prompt is held until the next StartFlow, which consumes it. Facebook gets no
            // prompt; its cookies are expired instead.
            if (!expireFacebookCookie) {
                // Set the prompt to force the provider
                // to present a sign in page.
                m_prompt = "select_account";
            }
            final boolean expireFacebookCookies = expireFacebookCookie;

            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (expireFacebookCookies) {
                        ExpireFacebookCookies();
                    }
                    
                    m_accountClientInfo.state = SystemAccountClientState.kSystemAccountClientState_SignedOut;
                    m_callback.UpdateClientInfo(m_accountClientInfo);
                }
            });
        }
    }

    private void ExpireFacebookCookies() {
        // Expire every cookie stored for the Facebook domains on sign out.
        final String[] facebookUrls = {
            "https://facebook.com",
            "https://www.facebook.com",
            "https://m.facebook.com",
        };

        try {
            CookieManager cm = CookieManager.getInstance();

            // Expire the cookie on each facebook domain
            for (String url : facebookUrls)
            {
                // Url includes the protocol.
                String domain = url.substring("https://".length());

                // Get the cookie string and parse it
                String rawCookie = cm.getCookie(url);
                if (rawCookie != null)
                {
                    // Splits the Cookie header into entries, e.g. "a=1; b=2" gives names "a" and
                    // "b". An entry without '=' is used whole as the name.
                    String[] cookies = rawCookie.split("[;]");

                    // Expire each cookie
                    for (String cookie : cookies)
                    {
                        int idx = cookie.indexOf('=');

                        String cookieName = (idx >= 0 ? cookie.substring(0, idx) : cookie).trim();

                        // Each name is expired twice, once as a host-only cookie and once with a
                        // Domain attribute, so either form is replaced.
                        if (!cookieName.isEmpty())
                        {
                            // Expire the cookie with and without the domain.
                            // Set max-age to 0 to expire the cookie immediately.
                            cm.setCookie(url, cookieName + "=; Max-Age=0; Path=/; Secure");
                            cm.setCookie(url, cookieName + "=; Max-Age=0; Path=/; Secure; Domain=" + domain);
                        }
                    }
                }
            }

            // Flush the cookies
            cm.flush();
        }
        catch (Exception e)
        {
            // Failures are only logged. The sign-out state update still follows.
            Log.e("OAuth", "Failed to expire the Facebook cookies", e);
        }
    }

    @Override
    public void RefreshCredentials() {
        // Set the prompt to force the provider
        // to present a sign in page.
        m_prompt = "login";
        SignIn();
    }

    private void OnAccountSuccess(final String accountId, final String alias, final String idToken, final String error) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // error, accountId and idToken must be non-null. Any error or empty id or token
                // leaves SignedOut without touching the stored accountId, alias or signature.
                if (!error.isEmpty() || accountId.isEmpty() || idToken.isEmpty()){
                    m_accountClientInfo.state = SystemAccountClientState.kSystemAccountClientState_SignedOut;
                } else {
                    m_accountClientInfo.accountId = accountId;
                    m_accountClientInfo.alias = alias;
                    m_accountClientInfo.signature = idToken;
                    m_accountClientInfo.state = SystemAccountClientState.kSystemAccountClientState_SignedIn;
                }
                m_callback.UpdateClientInfo(m_accountClientInfo);
            }
        });
    }

    private void StartFlow() {
        // Set for the lifetime of the dialog and cleared in the dismiss listener.
        m_activity.portraitOnResume = true;

        // Open a Dialog
        // Save the current orientation and switch
        // to `SCREEN_ORIENTATION_SENSOR_PORTRAIT` while
        // the dialog is shown
        m_previousOrientation = m_activity.getRequestedOrientation();
        m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        final Dialog authDialog = new Dialog(m_activity);
        authDialog.setContentView(R.layout.account_fixed_layout);
        WebView web = authDialog.findViewById(R.id.account_sign_in_web_view);

        if (m_accountClientInfo.accountType == SystemAccountType.kSystemAccountType_Google) {
            WebSettings webSettings = web.getSettings();
            webSettings.setUserAgentString("user-agent-string");
        }

        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setDatabaseEnabled(true);
        web.getSettings().setUseWideViewPort(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // URL to start the oauth flow
        final String hostname = "accounts.service.example";

        String pushToken = SystemIO_android.getInstance().GetPushNotificationToken();
        // A missing push token becomes empty, so the token parameter is always present and
        // URL-encoded.
        if(pushToken == null) {
            pushToken = "";
        }
        try {
            pushToken = URLEncoder.encode(pushToken, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String accountType = SystemAccounts_android.systemAccountTypeToString(m_accountClientInfo.accountType);
        loginUrl = String.format("https://%s/account/auth/oauth_signin?type=%s&token=%s", hostname, accountType, pushToken);
        loginUrlAfterPrompt = null;
        // With m_prompt "login", loginUrl ends in "&prompt=login" and loginUrlAfterPrompt keeps
        // the same URL without it. The prompt is reset so it affects only this flow.
        if (m_prompt != null) {
            loginUrlAfterPrompt = loginUrl;
            loginUrl = String.format("https://%s/account/auth/oauth_signin?type=%s&token=%s&prompt=%s", hostname, accountType, pushToken, m_prompt);
            m_prompt = null;
        }

        // String used to determine if we've arrived at the redirect
        // from the oauth sign in
        redirectUrl = String.format("https://%s/account/auth/oauth_redirect", hostname);

        web.loadUrl(loginUrl);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // Reaching the PlayStation homepage ends the Sony sign in as cancelled.
                if(m_accountClientInfo.accountType == SystemAccountType.kSystemAccountType_Sony && url.contains("www.playstation.com")) {
                    OnAccountSuccess("", "", "", "cancel");
                    authDialog.dismiss();
                    return true;
                }

                // After a prompted sign in reaches the bare redirect,
                // send the user back to the original oauth sign in URL.
                if (loginUrlAfterPrompt != null && url.equalsIgnoreCase(redirectUrl)) {
                    // This has to stay before the startsWith check. The bare redirect also starts
                    // with redirectUrl and would otherwise be fetched as the account result.
                    view.loadUrl(loginUrlAfterPrompt);
                    return true;
                }

                // If the user has arrived at the redirect page after
                // successfully logging into the OAuth provider
                if (url.startsWith(redirectUrl)) {
                    // The page is read on its own thread, so the UI thread never waits on the
                    // network; the result and the dismissal are posted back to the UI thread.
                    new Thread(() -> {
                        try {
                            // The reading thread's StrictMode policy is relaxed for the request
                            // below and stays relaxed afterwards.
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);

                            // Make a GET request to the oauth page
                            URL urlObj = new URL(url);
                            HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
                            con.setConnectTimeout(15000);
                            con.setReadTimeout(15000);
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // The stream is closed and the connection released on every path.
                            try (InputStream in = new BufferedInputStream(con.getInputStream())) {
                                int nRead;
                                byte[] data = new byte[1024];

                                // The whole body is read in 1024-byte chunks until end of stream.
                                while ((nRead = in.read(data, 0, data.length)) != -1) {
                                    byteArrayOutputStream.write(data, 0, nRead);
                                }
                            } finally {
                                // Disconnect since we no longer need the connection
                                con.disconnect();
                            }

                            byteArrayOutputStream.flush();
                            byte[] byteArray = byteArrayOutputStream.toByteArray();
                            String res = new String(byteArray, StandardCharsets.UTF_8);

                            // And get the logged in user's info
                            JSONObject account = new JSONObject(res);
                            // optString yields "" for missing keys, so a reply without id or token
                            // ends as SignedOut.
                            String id = account.optString("id");
                            String alias = account.optString("alias");
                            String token = account.optString("token");
                            OnAccountSuccess(id, alias, token, "");
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            OnAccountSuccess("", "", "", "url error");
                        } catch (IOException e) {
                            e.printStackTrace();
                            OnAccountSuccess("", "", "", "io error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            OnAccountSuccess("", "", "", "json error");
                        }

                        m_activity.runOnUiThread(() -> {
                            // Dismiss the dialog
                            // Set cancel to false so we don't fire OnAccountSuccess twice
                            // once here from a successful sign in and once when the
                            // dialog is dismissed
                            dialogCancelled = false;
                            authDialog.dismiss();
                        });
                    }).start();
                    return true;
                }

                // Don't override the url loading
                return false;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                if(m_accountClientInfo.accountType == SystemAccountType.kSystemAccountType_Nintendo) {
                    // Nintendo HTTP auth requests are answered with empty credentials.
                    handler.proceed("", "");
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This only logs the names of cookies held for the Apple ID host after each page
                // load. It has no effect on the flow.
                String cookie = CookieManager.getInstance().getCookie("https://appleid.apple.com");
                if (cookie != null) {
                    List<HttpCookie> cookieList =  HttpCookie.parse(cookie);
                    for (HttpCookie httpCookie: cookieList) {
                        Log.i("TEMP", String.format("%s: %s", url, httpCookie.getName()));
                    }
                }
            }
        });

        authDialog.setTitle(String.format("%s Sign In", accountType));
        authDialog.setCancelable(true);
        authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // If the Dialog is dismissed by user intervention
                // report back stating the user canceled the sign in.
                if (dialogCancelled) {
                    OnAccountSuccess("", "", "", "cancel");
                }

                // Reset our orientation to what it was before
                m_activity.setRequestedOrientation(m_previousOrientation);
                m_activity.portraitOnResume = false;
            }
        });
        // Set after the dismiss listener is installed and before show, so any later dismissal
        // counts as a cancel until a redirect clears it.
        dialogCancelled = true;

        // The Dialog's layout is a WebView but needs to have spacing around it
        // based on some layout info
        float percentScale = 0.9f;
        // The decor view size sets the dialog size. For example, 1080x2340 gives width 2340 and
        // height 1080 after the swap, and scaledHeight 2106.
        int width = m_activity.getWindow().peekDecorView().getWidth();
        int height = m_activity.getWindow().peekDecorView().getHeight();

        // Swap so that width holds the longer side and height the shorter one
        if (width <= height) {
            int temp = height;
            height = width;
            width = temp;
        }

        // Scale the web view within the width and height
        int scaledHeight = (int)(width * percentScale);
        // setLayout takes width then height. The dialog is as wide as the shorter side and as tall
        // as 90% of the longer side, matching the portrait orientation set above.
        authDialog.getWindow().setLayout(height, scaledHeight);

        authDialog.show();
    }
}
