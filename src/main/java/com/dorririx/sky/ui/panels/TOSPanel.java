/*
 * Builds a full-screen panel holding a centred, rounded light-grey card with a linked text above a
 * disagree button and an agree button. Agree gives haptic feedback, runs the supplied handler and
 * then dismisses the panel. Disagree never dismisses; each press swaps the header between the two
 * texts, tracked by infoTextShowing. The constructor stores the texts and the handler, then builds
 * the view tree once.
 */
package com.dorririx.sky.ui.panels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.dorririx.sky.SystemUI_android;
import com.dorririx.sky.ui.text.Markup;

public class TOSPanel extends BasePanel
{
    private RelativeLayout view;
    private Spanned mInfoText;
    private Spanned mInfo2Text;
    private String mButtonDisagreeText;
    private String mButtonAgreeText;
    /**
     * Run by the agree button before the panel closes.
     */
    private Runnable mHandler;
    /**
     * True while the header shows mInfoText, false while it shows mInfo2Text.
     */
    private boolean infoTextShowing;
    private LinearLayout mVStackView;
    private LinearLayout mHStackView;
    private RelativeLayout _containerContentView;
    private PanelButton _disagreeButton;
    private PanelButton _agreeButton;
    private TextView _headerTextView;

    public TOSPanel(Context context, SystemUI_android sys, Markup markup,
                    Spanned mInfoText,
                    Spanned mInfo2Text,
                    String mButtonAgreeText,
                    String mButtonDisagreeText,
                    Runnable r)
    {
        super(context, sys, markup);
        this.mInfoText = mInfoText;
        this.mInfo2Text = mInfo2Text;
        this.mButtonAgreeText = mButtonAgreeText;
        this.mButtonDisagreeText = mButtonDisagreeText;
        this.mHandler = r;

        viewDidLoad();
    }

    private void viewDidLoad()
    {
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view = new RelativeLayout(m_activity);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        _containerContentView = new RelativeLayout(m_activity);
        // A newly created layout has no background yet, so the null branch creates and attaches a
        // GradientDrawable that the next lines then style.
        GradientDrawable background = (GradientDrawable) _containerContentView.getBackground();
        if(background==null)
        {
            background = new GradientDrawable();
            _containerContentView.setBackground(background);
        }
        background.setColor(Color.LTGRAY);
        // 255*0.9 = 229.5, truncated to an alpha of 229.
        background.setAlpha((int)(255*0.9));
        background.setCornerRadius(dp2px(12));

        view.addView(_containerContentView);

        DisplayMetrics metrics = new DisplayMetrics();
        m_activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // The card is 90% of the real screen width, e.g. 2160 px on a 2400 px screen, and its
        // height wraps its contents.
        int maxWidth = (int)(metrics.widthPixels*0.9f);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        _containerContentView.setLayoutParams(lp);

        mVStackView = new LinearLayout(m_activity);
        mVStackView.setOrientation(LinearLayout.VERTICAL);
        mVStackView.setGravity(Gravity.CENTER);

        mHStackView = new LinearLayout(m_activity);
        mHStackView.setOrientation(LinearLayout.HORIZONTAL);


        _headerTextView = new TextView(m_activity);
        _headerTextView.setMovementMethod(LinkMovementMethod.getInstance());
        _headerTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        // Starts on the first text, which matches infoTextShowing being set to true.
        _headerTextView.setText(mInfoText, TextView.BufferType.SPANNABLE);
        _headerTextView.setTextColor(Color.BLACK);
        infoTextShowing = true;

        _disagreeButton = new PanelButton(m_activity, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                disagreeButtonTouched();
            }
        });
        _disagreeButton.setPadding(dp2px(32), dp2px(8), dp2px(32), dp2px(8));
        _disagreeButton.setEnabledText(mButtonDisagreeText, Color.RED);
        _disagreeButton.setPressed(false);

        _agreeButton = new PanelButton(m_activity, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                agreeButtonTouched();
            }
        });
        _agreeButton.setPadding(dp2px(32), dp2px(8), dp2px(32), dp2px(8));
        _agreeButton.setText(mButtonAgreeText);


        {
            ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 16dp gap separates the text from the button row.
            marginLayoutParams.bottomMargin = dp2px(16);
            _headerTextView.setLayoutParams(marginLayoutParams);

            marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mHStackView.setLayoutParams(marginLayoutParams);

            marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            _disagreeButton.setLayoutParams(marginLayoutParams);

            marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            _agreeButton.setLayoutParams(marginLayoutParams);
        }

        mVStackView.addView(_headerTextView);
        mVStackView.addView(mHStackView);
        mHStackView.addView(_disagreeButton);
        // The weighted spacer takes up the free width, pushing disagree to the left end of the row
        // and agree to the right.
        mHStackView.addView(MakeSpace());
        mHStackView.addView(_agreeButton);
        _containerContentView.addView(mVStackView);
        RelativeLayout.LayoutParams stackViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Pinning both sides with a 32dp margin all round insets the stack inside the card; since
        // the card wraps its content, the top and bottom margins add to its height.
        stackViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        stackViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        stackViewLayoutParams.leftMargin = dp2px(32);
        stackViewLayoutParams.bottomMargin = dp2px(32);
        stackViewLayoutParams.topMargin = dp2px(32);
        stackViewLayoutParams.rightMargin = dp2px(32);
        mVStackView.setLayoutParams(stackViewLayoutParams);
    }

    private Space MakeSpace()
    {
        Space space = new Space(m_activity);
        // A width of 0 with weight 1 means the spacer's width comes only from the row's leftover
        // space.
        LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(0, 1);
        spaceLayoutParams.weight = 1;
        space.setLayoutParams(spaceLayoutParams);
        return space;
    }

    private void agreeButtonTouched()
    {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        // The handler runs before dismiss, so it still sees the panel in place.
        mHandler.run();
        dismiss();
    }

    private void disagreeButtonTouched()
    {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Each press flips the flag, so repeated taps alternate between the two texts.
        infoTextShowing = !infoTextShowing;
        _headerTextView.setText(infoTextShowing ? mInfoText : mInfo2Text,
                                 TextView.BufferType.SPANNABLE);
    }
}
