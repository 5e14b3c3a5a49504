/*
 * Lets engine calls from any thread show panels. Each Show method builds its panel inside
 * runOnUiThread, shares the one Markup, and anchors the panel to the activity's decor view.
 * ShowAccountPanel records the panel it opens so that refreshAccountPanel, which
 * SystemAccounts_android calls on each account change, can update it. The dismiss listener clears
 * that record only if it still points at the same panel.
 */
package com.dorririx.sky;

import android.text.Spanned;
import android.view.Gravity;
import android.view.View;

import com.dorririx.sky.ui.panels.AccountPanel;
import com.dorririx.sky.ui.panels.BasePanel;
import com.dorririx.sky.ui.panels.MOTDPanel;
import com.dorririx.sky.ui.panels.TOSPanel;
import com.dorririx.sky.ui.text.Markup;

/**
 * The engine's UI services: localized strings and the three panels, shown over GameActivity. It
 * keeps the open account panel so that account changes refresh it.
 */
public class SystemUI_android
{
    private final GameActivity m_activity;
    private final Markup m_markup = new Markup();
    private AccountPanel m_accountPanel;

    public SystemUI_android(GameActivity activity)
    {
        m_activity = activity;
    }

    /**
     * The app string resource named key.
     */
    public String LocalizeString(String key)
    {
        // getIdentifier returns 0 for an unknown name, and getString then throws
        // Resources.NotFoundException. For example, "system_button_close" gives the app's string
        // resource with that name.
        return m_activity.getString(m_activity.getResources().getIdentifier(key, "string", m_activity.getPackageName()));
    }

    public void ShowTOSPanel(Spanned infoText, Spanned info2Text, String agreeText, String disagreeText, Runnable handler)
    {
        m_activity.runOnUiThread(() -> show(new TOSPanel(m_activity, this, m_markup, infoText, info2Text, agreeText, disagreeText, handler), Gravity.CENTER));
    }

    public void ShowMOTDPanel(Spanned message, String[] socialImageNames, String[] socialURLs)
    {
        // The message-of-the-day panel is anchored left; the other two panels are centred.
        m_activity.runOnUiThread(() -> show(new MOTDPanel(m_activity, this, m_markup, message, socialImageNames, socialURLs), Gravity.LEFT));
    }

    public void ShowAccountPanel(AccountPanel.Handle handler)
    {
        m_activity.runOnUiThread(() -> {
            AccountPanel panel = new AccountPanel(m_activity, this, m_markup, handler);
            m_accountPanel = panel;
            panel.setOnDismissListener(() -> {
                // Compared by identity: if a second account panel opened before this one closed,
                // closing this one must not clear the record of the newer panel.
                if (m_accountPanel == panel)
                {
                    m_accountPanel = null;
                }
            });
            show(panel, Gravity.CENTER);
        });
    }

    /**
     * Shows an account change on the open account panel, if there is one.
     */
    void refreshAccountPanel()
    {
        // Posted to the UI thread, where m_accountPanel is also written, so the check and the
        // refresh cannot interleave with an open or a dismiss.
        m_activity.runOnUiThread(() -> {
            if (m_accountPanel != null)
            {
                m_accountPanel.refreshClientAndServerInfo();
            }
        });
    }

    private void show(BasePanel panel, int gravity)
    {
        View decorView = m_activity.getWindow().getDecorView();
        // With offsets of 0, 0, the gravity alone places the panel in the activity's window.
        panel.showAtLocation(decorView, gravity, 0, 0);
    }
}
