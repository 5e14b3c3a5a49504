/*
 * Connects Play Games services to the game's system-account interface, keeping one
 * SystemAccountClientInfo whose state, ids and signature are pushed to the callback as they
 * change. Initialize must run first: it stores the callback and, for the Play Games account type,
 * initializes the SDK and creates the sign-in client; otherwise it marks the account not
 * available. Sign-in chains asynchronous tasks: an authentication check, an interactive sign-in if
 * needed, a server-side access request whose result becomes the signature, and a current-player
 * lookup in handleSignedIn. Achievement queries read a cached buffer that GetAchievements reloads
 * in the background.
 */
package com.dorririx.sky.accounts;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.dorririx.sky.GameActivity;
import com.dorririx.sky.R;

public class GooglePlayGames implements SystemAccountInterface {

    private GameActivity m_activity;

    private SystemAccountClientInfo m_accountClientInfo;

    private GamesSignInClient mGamesSignInClient;

    /**
     * Last loaded achievement data; it is replaced only from the load callback, which releases the
     * previous buffer first.
     */
    private AnnotatedData<AchievementBuffer> mAchievements;
    /**
     * Set after an unlock so that the next GetAchievements call reloads even when the cached data
     * is not stale.
     */
    private boolean mRefreshAchievements;
    private UpdateClientInfoCallback m_callback;

    public GooglePlayGames() {
    }

    @Override
    public SystemAccountInterface Initialize(final GameActivity activity, UpdateClientInfoCallback callback, SystemAccountType accountType) {
        m_activity = activity;
        m_callback = callback;
        m_accountClientInfo = new SystemAccountClientInfo();
        m_accountClientInfo.accountType = accountType;

        // Google Play Games is not available when the package name contains ".vn."
        String packageVer = "com.dorririx.sky.android";
        boolean isVietnam = packageVer.contains(".vn.");
        if (accountType == SystemAccountType.kSystemAccountType_GooglePlayGames && !isVietnam) {
            m_accountClientInfo.state = SystemAccountClientState.kSystemAccountClientState_Initializing;

            // The SDK is initialized before the sign-in client is fetched; on the other branch
            // mGamesSignInClient is left null.
            PlayGamesSdk.initialize(activity);
            mGamesSignInClient = PlayGames.getGamesSignInClient(m_activity);
        }
        else {
            m_accountClientInfo.state = SystemAccountClientState.kSystemAccountClientState_NotAvailable;
        }

        return this;
    }

    @Override
    public SystemAccountClientInfo GetClientInfo() {
        return m_accountClientInfo;
    }


    @Override
    public void SignIn() {
        // The state is set on the calling thread, while the callback and startSignIn(false), which
        // may show an interactive sign-in, run on the UI thread.
        m_accountClientInfo.state = SystemAccountClientState.kSystemAccountClientState_SigningIn;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_callback.UpdateClientInfo(m_accountClientInfo);
                startSignIn(false);
            }
        });
    }

    @Override
    public void SignOut() {
        // Only local state changes here: the signature is cleared and SignedOut is reported from
        // the UI thread, with no Play Games call made.
        m_accountClientInfo.state = SystemAccountClientState.kSystemAccountClientState_SigningOut;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_accountClientInfo.state = SystemAccountClientState.kSystemAccountClientState_SignedOut;
                m_accountClientInfo.signature = null;
                m_callback.UpdateClientInfo(m_accountClientInfo);
            }
        });
    }

    @Override
    public void RefreshCredentials() {
        // Reuses SignIn, so a player who is already authenticated gets a new server-side access
        // code as signature without another prompt.
        SignIn();
    }

    @Override
    public void onResume() {
        // Silently re-check the sign-in state when the app resumes.
        startSignIn(true);
    }

    @Override
    public boolean IsAchievementUnlocked(String achievementName) {
        // Reads only the cached buffer, so right after a reload starts this can still see the
        // previous data or nothing.
        Achievement achievement = GetAchievement(achievementName);
        return achievement != null && achievement.getState() == Achievement.STATE_UNLOCKED;
    }

    @Override
    public boolean UnlockAchievement(final String achievementName, double progress) {
        // progress is a fraction of one: 0.995 gives ceil(995.0) = 995 and completes the
        // achievement, while 0.994 gives 994 and takes the step path.
        if (Math.ceil(progress * 1000.0) >= 995.0) {
            // Complete the achievement by setting all 100 steps at once
            PlayGames.getAchievementsClient(m_activity)
                    .setStepsImmediate(achievementName, 100)
                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            // A failed call is handed once to setSteps, which the service delivers
                            // at its next sync.
                            if (task.isSuccessful()) {
                                mRefreshAchievements = true;
                            } else {
                                // if the setStepsImmediate has not been confirmed send it later
                                PlayGames.getAchievementsClient(m_activity).setSteps(achievementName, 100);
                            }
                        }
                    });
        } else {
            // Report the progress as a percentage of 100 steps
            double percentComplete = Math.max(0.0, Math.min(100.0, Math.ceil(progress * 100.0)));
            // Example: progress 0.423 gives ceil(42.3) = 43 steps; a negative progress is clamped
            // to 0.
            PlayGames.getAchievementsClient(m_activity).setSteps(achievementName, (int) percentComplete);
        }
        // The calls above complete asynchronously, so true is returned whether or not they
        // succeed. The cached list is reloaded on its next read.
        mRefreshAchievements = true;
        return true;
    }

    @Override
    public void ShowAchievementsUI() {
        // The intent is started only on success; a failed request shows nothing and reports
        // nothing.
        PlayGames.getAchievementsClient(m_activity)
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        m_activity.startActivityForResult(intent, 145);
                    }
                });
    }

    /**
     * Utility function to get the specified achievement and its progress towards
     * unlocking it.
     */
    Achievement GetAchievement(String achievementName) {
        // Ids are matched case-insensitively; null is returned when no buffer is cached yet or no
        // id matches.
        AchievementBuffer achievements = GetAchievements();
        if (achievements != null) {
            for (Achievement a : achievements) {
                if (a.getAchievementId().equalsIgnoreCase(achievementName)) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Utility function to get the cached list of achievements, reloading it when needed.
     */
    AchievementBuffer GetAchievements() {
        // Reloads are started only while SignedIn; in other states any buffer cached earlier is
        // still returned unchanged.
        if (m_accountClientInfo.state == SystemAccountClientState.kSystemAccountClientState_SignedIn) {
            if (mAchievements == null || mAchievements.isStale() || mRefreshAchievements) {
                // The flag is cleared before the load is issued, so later reads while the load is
                // in flight start another load only if the data is still null or stale.
                mRefreshAchievements = false;
                PlayGames.getAchievementsClient(m_activity)
                        .load(true)
                        .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                            @Override
                            public void onSuccess(AnnotatedData<AchievementBuffer> data) {
                                // The previous buffer is released before its reference is replaced
                                // by the new data.
                                if (mAchievements != null && mAchievements.get() != null) {
                                    mAchievements.get().release();
                                }
                                mAchievements = data;
                            }
                        });
            }
        }
        // Returns at once with whatever is cached, so a call that starts the first load returns
        // null.
        return (mAchievements != null) ? mAchievements.get() : null;
    }

    private void startSignIn(final boolean isSilent) {
        // Returns early while the state is NotAvailable, as set by Initialize.
        if (m_accountClientInfo.state == SystemAccountClientState.kSystemAccountClientState_NotAvailable) {
            return;
        }

        mGamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
            // A failed check counts as not authenticated rather than as an error.
            boolean isAuthenticated = (isAuthenticatedTask.isSuccessful() && isAuthenticatedTask.getResult().isAuthenticated());

            if (isAuthenticated) {
                // The silent path never prompts and never requests server-side access, so
                // handleSignedIn gets a null signature and keeps whatever signature is stored.
                if (isSilent) {
                    handleSignedIn(null);
                    return;
                }
                // Already signed into Games services, request server side access
                startRequestServerSideAccess();
            } else {
                // A silent check that finds no session reports SignedOut, not Error, and clears
                // the stored ids and signature.
                if (isSilent) {
                    handleNotSignedIn(SystemAccountClientState.kSystemAccountClientState_SignedOut, null);
                    return;
                }
                // Ask the player to sign in
                mGamesSignInClient.signIn().addOnCompleteListener(task -> {
                    // Both a failed task and a result that is not authenticated report Error with
                    // no message.
                    if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                        startRequestServerSideAccess();
                    } else {
                        handleNotSignedIn(SystemAccountClientState.kSystemAccountClientState_Error, null);
                    }
                });
            }
        });
    }

    private void startRequestServerSideAccess() {
        // The server-side access code for the web client id becomes the signature; false is passed
        // so a refresh token is not forced.
        PlayGames.getGamesSignInClient(m_activity)
                .requestServerSideAccess(m_activity.getString(R.string.default_web_client_id), false)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        handleSignedIn(task.getResult());
                    }
                    else {
                        handleNotSignedIn(SystemAccountClientState.kSystemAccountClientState_Error, null);
                    }
                });
    }

    /**
     * signature is null on the silent path, so the stored value is kept; if none was stored, the
     * state ends SignedOut even though the player is authenticated.
     */
    private void handleSignedIn(@Nullable final String signature) {
        PlayGames.getPlayersClient(m_activity).getCurrentPlayer().addOnCompleteListener(
                task -> {
                    if (!task.isSuccessful()) {
                        handleNotSignedIn(SystemAccountClientState.kSystemAccountClientState_Error, null);
                        return;
                    }
                    m_accountClientInfo.accountId = task.getResult().getPlayerId();
                    if (signature != null) {
                        m_accountClientInfo.signature = signature;
                    }
                    m_accountClientInfo.alias = task.getResult().getDisplayName();
                    m_accountClientInfo.error = null;
                    // Being authenticated is not enough: the state is SignedIn only when a
                    // non-empty signature is stored, otherwise SignedOut.
                    m_accountClientInfo.state =
                            !TextUtils.isEmpty(m_accountClientInfo.signature) ? SystemAccountClientState.kSystemAccountClientState_SignedIn :
                                    SystemAccountClientState.kSystemAccountClientState_SignedOut;

                    m_callback.UpdateClientInfo(m_accountClientInfo);
                    // Starts the achievement reload now that the state may be SignedIn; the
                    // returned buffer is not needed here.
                    GetAchievements();
                });
    }

    private void handleNotSignedIn(SystemAccountClientState signedOutOrError, String error) {
        // Empty strings are stored rather than null, so a later silent handleSignedIn sees the
        // signature as empty and reports SignedOut.
        m_accountClientInfo.accountId = "";
        m_accountClientInfo.signature = "";
        m_accountClientInfo.alias = "";
        m_accountClientInfo.error = error;
        m_accountClientInfo.state = signedOutOrError;
        m_callback.UpdateClientInfo(m_accountClientInfo);
    }
}
