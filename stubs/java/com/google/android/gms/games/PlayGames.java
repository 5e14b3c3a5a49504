/*
 * Stand-in for Google Play Games services (com.google.android.gms:play-services-games-v2), which
 * is not served: only the members this app calls. A local player, not signed in until signIn();
 * achievements are kept in memory. Tasks come from the served play-services-tasks.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class PlayGames {
    /** The device's Play Games state for one app: its local player and achievement steps. */
    static final class LocalPlayer {
        final String playerId = UUID.randomUUID().toString();
        final String displayName = "Player " + playerId.substring(0, 4);
        boolean signedIn;
        final Map<String, Integer> achievementSteps = new LinkedHashMap<>();
    }

    private static final Map<Context, LocalPlayer> s_players = new WeakHashMap<>();

    private PlayGames() {
    }

    static synchronized LocalPlayer localPlayer(Context context) {
        return s_players.computeIfAbsent(context.getApplicationContext(), c -> new LocalPlayer());
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(localPlayer(activity));
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(localPlayer(activity));
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient(localPlayer(activity));
    }
}
