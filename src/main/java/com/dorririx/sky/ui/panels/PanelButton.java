package com.dorririx.sky.ui.panels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;

/**
 * A panel's button: one plain colour per state (enabled, pressed, disabled), and optionally its
 * own text for the enabled and the disabled state.
 */
public class PanelButton extends Button
{
    private CharSequence m_enabledText;
    private int m_enabledTextColor = Color.BLACK;
    private CharSequence m_disabledText;

    public PanelButton(Context context, View.OnClickListener listener)
    {
        super(context);
        setOnClickListener(listener);
        setAllCaps(false);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(Color.rgb(189, 189, 189)));
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(144, 202, 249)));
        background.addState(new int[]{}, new ColorDrawable(Color.WHITE));
        setBackground(background);
        setTextColor(Color.BLACK);
    }

    public void setEnabledText(CharSequence text, int color)
    {
        m_enabledText = text;
        m_enabledTextColor = color;
        showStateText();
    }

    public void setDisabledText(CharSequence text)
    {
        m_disabledText = text;
        showStateText();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        showStateText();
    }

    private void showStateText()
    {
        // A state keeps the text set with setText until its own text is given.
        if (isEnabled() && m_enabledText != null)
        {
            setText(m_enabledText);
            setTextColor(m_enabledTextColor);
        }
        else if (!isEnabled() && m_disabledText != null)
        {
            setText(m_disabledText);
            setTextColor(Color.DKGRAY);
        }
    }
}
