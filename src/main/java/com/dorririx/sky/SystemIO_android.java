package com.dorririx.sky;

/**
 * Device I/O services for the engine.
 */
public class SystemIO_android
{
    private static final SystemIO_android s_instance = new SystemIO_android();

    public static SystemIO_android getInstance()
    {
        return s_instance;
    }

    /**
     * The token a push service gave this app. The app has no push service, so there is none.
     */
    public String GetPushNotificationToken()
    {
        return null;
    }
}
