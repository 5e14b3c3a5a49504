/*
 * Stand-in for Google Play Games services (com.google.android.gms:play-services-games-v2), which
 * is not served: only the members this app calls. A local player, not signed in until signIn();
 * achievements are kept in memory. Tasks come from the served play-services-tasks.
 */
package com.google.android.gms.games;

public final class AuthenticationResult {
    private final boolean mAuthenticated;

    AuthenticationResult(boolean authenticated) {
        mAuthenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return mAuthenticated;
    }
}
