package com.dorririx.sky.accounts;

/**
 * Told of every change of a backend's client info.
 */
public interface UpdateClientInfoCallback
{
    void UpdateClientInfo(SystemAccountClientInfo info);
}
