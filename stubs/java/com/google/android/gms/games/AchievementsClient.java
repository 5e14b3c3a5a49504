/*
 * Stand-in for Google Play Games services (com.google.android.gms:play-services-games-v2), which
 * is not served: only the members this app calls. A local player, not signed in until signIn();
 * achievements are kept in memory. Tasks come from the served play-services-tasks.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Incremental achievements of 100 steps, unlocked at 100; steps never go down. */
public class AchievementsClient {
    static final int TOTAL_STEPS = 100;
    private final PlayGames.LocalPlayer mPlayer;

    AchievementsClient(PlayGames.LocalPlayer player) {
        mPlayer = player;
    }

    public void setSteps(String id, int numSteps) {
        setStepsImmediate(id, numSteps);
    }

    /** Completes with whether the achievement is now unlocked. */
    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        if (!mPlayer.signedIn) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        int steps = Math.min(TOTAL_STEPS, Math.max(numSteps, mPlayer.achievementSteps.getOrDefault(id, 0)));
        mPlayer.achievementSteps.put(id, steps);
        return Tasks.forResult(steps >= TOTAL_STEPS);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (!mPlayer.signedIn) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        List<Achievement> achievements = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : mPlayer.achievementSteps.entrySet()) {
            achievements.add(new Achievement(entry.getKey(), entry.getValue(), TOTAL_STEPS));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements), false));
    }
}
