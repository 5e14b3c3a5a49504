package com.dorririx.sky.accounts;

/**
 * Sign-in state of an account on this device.
 */
public enum SystemAccountClientState
{
    kSystemAccountClientState_NotAvailable,
    kSystemAccountClientState_Initializing,
    kSystemAccountClientState_SignedOut,
    kSystemAccountClientState_SigningIn,
    kSystemAccountClientState_SignedIn,
    kSystemAccountClientState_SigningOut,
    kSystemAccountClientState_Error,
}
