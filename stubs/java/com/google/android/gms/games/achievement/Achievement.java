/*
 * Stand-in for Google Play Games services (com.google.android.gms:play-services-games-v2), which
 * is not served: only the members this app calls. A local player, not signed in until signIn();
 * achievements are kept in memory. Tasks come from the served play-services-tasks.
 */
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String mId;
    private final int mCurrentSteps;
    private final int mTotalSteps;

    public Achievement(String id, int currentSteps, int totalSteps) {
        mId = id;
        mCurrentSteps = currentSteps;
        mTotalSteps = totalSteps;
    }

    public String getAchievementId() {
        return mId;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getState() {
        return mCurrentSteps >= mTotalSteps ? STATE_UNLOCKED : STATE_REVEALED;
    }
}
