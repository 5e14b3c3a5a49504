package com.google.android.gms.games;

import android.content.Context;

/**
 * Signs the Play Games stand-in's local player in or out outside the game, as the Play Games app
 * or a lost session would.
 */
public final class LocalPlayers
{
    private LocalPlayers()
    {
    }

    public static void setSignedIn(Context context, boolean signedIn)
    {
        PlayGames.localPlayer(context).signedIn = signedIn;
    }
}
