/*
 * Gives the install a stable analytics user id. Initialize reads it from the private preferences
 * file; on first run it creates a random UUID and stores it. GetUserId returns the id, and returns
 * null until Initialize has run.
 */
package com.dorririx.sky;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Analytics identity of this install: a user id made once and kept in the app's preferences.
 */
public class SystemAnalytics_android
{
    static final String PREFERENCES = "UserPreferences";

    private static final SystemAnalytics_android s_instance = new SystemAnalytics_android();

    private String m_userId;

    public static SystemAnalytics_android getInstance()
    {
        return s_instance;
    }

    public void Initialize(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The key is the enum constant's name. The stored id lasts across app restarts until the
        // app's data is cleared.
        String key = UserPreferenceStringKey.kUserPreference_UserId.name();
        m_userId = prefs.getString(key, null);
        if (m_userId == null)
        {
            m_userId = UUID.randomUUID().toString();
            // apply writes in the background; m_userId already holds the new id, so GetUserId does
            // not wait for the write.
            prefs.edit().putString(key, m_userId).apply();
        }
    }

    public String GetUserId()
    {
        return m_userId;
    }
}
