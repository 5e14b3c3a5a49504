package com.dorririx.sky.accounts;

/**
 * What a backend knows of its account on this device; the engine reads the fields.
 */
public class SystemAccountClientInfo
{
    public SystemAccountType accountType;
    public SystemAccountClientState state;
    public String accountId;
    public String signature;
    public String alias;
    public String error;
}
