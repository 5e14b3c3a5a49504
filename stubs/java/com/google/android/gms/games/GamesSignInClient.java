/*
 * Stand-in for Google Play Games services (com.google.android.gms:play-services-games-v2), which
 * is not served: only the members this app calls. A local player, not signed in until signIn();
 * achievements are kept in memory. Tasks come from the served play-services-tasks.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    private final PlayGames.LocalPlayer mPlayer;

    GamesSignInClient(PlayGames.LocalPlayer player) {
        mPlayer = player;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(mPlayer.signedIn));
    }

    /** Signs the local player in. */
    public Task<AuthenticationResult> signIn() {
        mPlayer.signedIn = true;
        return isAuthenticated();
    }

    /** A one-time code for the server behind serverClientId; fails while not signed in. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!mPlayer.signedIn) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        return Tasks.forResult(serverClientId + "/" + mPlayer.playerId + "/" + UUID.randomUUID());
    }
}
