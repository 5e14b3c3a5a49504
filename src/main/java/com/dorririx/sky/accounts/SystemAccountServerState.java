package com.dorririx.sky.accounts;

/**
 * Link state of an account on the game's server.
 */
public enum SystemAccountServerState
{
    kSystemAccountServerState_UnLinked,
    kSystemAccountServerState_Linking,
    kSystemAccountServerState_Linked,
    kSystemAccountServerState_UnLinking,
    kSystemAccountServerState_Recovering,
    kSystemAccountServerState_LinkedOther,
    kSystemAccountServerState_UnLinkedOther,
}
