/*
 * The common base of the panels: a PopupWindow that keeps the activity, the UI service and the
 * shared Markup for its subclasses, and converts dp to pixels for sizing.
 */
package com.dorririx.sky.ui.panels;

import android.content.Context;
import android.widget.PopupWindow;

import com.dorririx.sky.GameActivity;
import com.dorririx.sky.SystemUI_android;
import com.dorririx.sky.ui.text.Markup;

/**
 * A panel shown over GameActivity by SystemUI_android.
 */
public class BasePanel extends PopupWindow
{
    protected final GameActivity m_activity;
    protected final SystemUI_android m_systemUI;
    protected final Markup m_markup;

    public BasePanel(Context context, SystemUI_android systemUI, Markup markup)
    {
        super(context);
        // The context must be a GameActivity; any other context makes this cast throw
        // ClassCastException.
        m_activity = (GameActivity) context;
        m_systemUI = systemUI;
        m_markup = markup;
    }

    protected int dp2px(float dp)
    {
        // Math.round rounds halves up. For example, at density 3.0, 12.5 dp gives 37.5, which
        // becomes 38 px.
        return Math.round(dp * m_activity.getResources().getDisplayMetrics().density);
    }
}
