package com.dorririx.sky.accounts;

/**
 * Account types, in the engine's order. systemAccountTypeToString drops the prefix.
 */
public enum SystemAccountType
{
    kSystemAccountType_Apple,
    kSystemAccountType_AppleVN,
    kSystemAccountType_Google,
    kSystemAccountType_Facebook,
    kSystemAccountType_Sony,
    kSystemAccountType_Nintendo,
    kSystemAccountType_Steam,
    kSystemAccountType_Twitch,
    kSystemAccountType_GooglePlayGames,
    kSystemAccountType_AppleGameCenter,
    kSystemAccountType_Count,
}
