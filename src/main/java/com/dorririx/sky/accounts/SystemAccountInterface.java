package com.dorririx.sky.accounts;

import com.dorririx.sky.GameActivity;

/**
 * An account backend. The engine reaches one by type through SystemAccounts_android.GetAccount.
 * Backends without achievements keep the defaults.
 */
public interface SystemAccountInterface
{
    SystemAccountInterface Initialize(GameActivity activity, UpdateClientInfoCallback callback, SystemAccountType accountType);

    SystemAccountClientInfo GetClientInfo();

    void SignIn();

    void SignOut();

    void RefreshCredentials();

    default void onResume() {
    }

    default boolean IsAchievementUnlocked(String achievementName) {
        return false;
    }

    default boolean UnlockAchievement(String achievementName, double progress) {
        return false;
    }

    default void ShowAchievementsUI() {
    }
}
