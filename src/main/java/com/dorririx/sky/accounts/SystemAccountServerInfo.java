package com.dorririx.sky.accounts;

/**
 * Link state of an account as the game's server reports it; the engine sets the fields.
 */
public class SystemAccountServerInfo
{
    public SystemAccountServerState state = SystemAccountServerState.kSystemAccountServerState_UnLinked;
    public String alias;
}
