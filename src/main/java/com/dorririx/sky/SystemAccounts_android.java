/*
 * Routes the engine's account calls to one backend per type. Initialize fills the map, GetAccount
 * and the Google helpers look backends up, and onResume passes the lifecycle on to every backend.
 * Each backend reports changes through UpdateClientInfo, which asks the activity's UI service to
 * refresh the account panel. The two server info objects are created once and handed out by
 * reference, so the engine's writes land in the same objects every caller sees.
 */
package com.dorririx.sky;

import com.dorririx.sky.accounts.GooglePlayGames;
import com.dorririx.sky.accounts.OAuth;
import com.dorririx.sky.accounts.SystemAccountClientInfo;
import com.dorririx.sky.accounts.SystemAccountInterface;
import com.dorririx.sky.accounts.SystemAccountServerInfo;
import com.dorririx.sky.accounts.SystemAccountType;
import com.dorririx.sky.accounts.UpdateClientInfoCallback;

import java.util.EnumMap;

/**
 * Holds one backend per account type: Play Games for GooglePlayGames, OAuth for each web type.
 * It is their UpdateClientInfoCallback, and a change refreshes the open account panel. The
 * server link state is held here; the game's server, through the engine, sets its fields.
 */
public class SystemAccounts_android implements UpdateClientInfoCallback
{
    /**
     * Every SystemAccountType constant starts with this 19-character prefix. For example,
     * kSystemAccountType_Google becomes "Google".
     */
    private static final String TYPE_PREFIX = "kSystemAccountType_";
    /**
     * Created eagerly, but m_activity stays null until Initialize, so Initialize must run before
     * any backend reports an update.
     */
    private static final SystemAccounts_android s_instance = new SystemAccounts_android();

    private final EnumMap<SystemAccountType, SystemAccountInterface> m_accounts = new EnumMap<>(SystemAccountType.class);
    private final SystemAccountServerInfo m_googleServerInfo = new SystemAccountServerInfo();
    private final SystemAccountServerInfo m_gameCenterServerInfo = new SystemAccountServerInfo();
    private GameActivity m_activity;

    public static SystemAccounts_android getInstance()
    {
        return s_instance;
    }

    public static String systemAccountTypeToString(SystemAccountType type)
    {
        return type.name().substring(TYPE_PREFIX.length());
    }

    public void Initialize(GameActivity activity)
    {
        m_activity = activity;
        // Cleared so that calling Initialize again, for example for a new activity, replaces the
        // backends instead of keeping ones built for the old activity.
        m_accounts.clear();
        for (SystemAccountType type : SystemAccountType.values())
        {
            switch (type)
            {
                case kSystemAccountType_GooglePlayGames:
                    // The map stores whatever Initialize returns for the backend.
                    m_accounts.put(type, new GooglePlayGames().Initialize(activity, this, type));
                    break;
                // These types get no entry, so GetAccount returns null for them. Count is the
                // enum's last constant and is not an account.
                case kSystemAccountType_AppleGameCenter:
                case kSystemAccountType_Count:
                    break;
                default:
                    m_accounts.put(type, new OAuth().Initialize(activity, this, type));
                    break;
            }
        }
    }

    /**
     * The backend of an account type, or null for a type without one.
     */
    public SystemAccountInterface GetAccount(SystemAccountType type)
    {
        return m_accounts.get(type);
    }

    public void onResume()
    {
        // EnumMap iterates in enum declaration order, so backends resume in the order the types
        // are declared.
        for (SystemAccountInterface account : m_accounts.values())
        {
            account.onResume();
        }
    }

    @Override
    public void UpdateClientInfo(SystemAccountClientInfo info)
    {
        // The info argument is not used. refreshAccountPanel posts its work to the UI thread, so a
        // backend may report from any thread.
        m_activity.getSystemUI().refreshAccountPanel();
    }

    public SystemAccountClientInfo GetGoogleClientInfo()
    {
        // The Google helpers rely on the Play Games entry, which Initialize always adds.
        return GetAccount(SystemAccountType.kSystemAccountType_GooglePlayGames).GetClientInfo();
    }

    public void SignInGoogle()
    {
        GetAccount(SystemAccountType.kSystemAccountType_GooglePlayGames).SignIn();
    }

    public void SignOutGoogle()
    {
        GetAccount(SystemAccountType.kSystemAccountType_GooglePlayGames).SignOut();
    }

    public SystemAccountServerInfo GetGoogleServerInfo()
    {
        return m_googleServerInfo;
    }

    public SystemAccountServerInfo GetGameCenterServerInfo()
    {
        return m_gameCenterServerInfo;
    }
}
