/*
 * Stand-in for Google Play Games services (com.google.android.gms:play-services-games-v2), which
 * is not served: only the members this app calls. A local player, not signed in until signIn();
 * achievements are kept in memory. Tasks come from the served play-services-tasks.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final PlayGames.LocalPlayer mPlayer;

    PlayersClient(PlayGames.LocalPlayer player) {
        mPlayer = player;
    }

    public Task<Player> getCurrentPlayer() {
        if (!mPlayer.signedIn) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        return Tasks.forResult(new Player(mPlayer.playerId, mPlayer.displayName));
    }
}
