/*
 * Builds a panel along the left edge of the screen showing a spanned message with tappable links,
 * a row of icon buttons that each open a URL, and a down arrow under a scroll view. The
 * constructor stores the message, image names and URLs, then builds the whole view tree once in
 * viewDidLoad. The arrow's opacity is recomputed by scrollViewDidScroll on every scroll change,
 * once after the first global layout, and once in the posted viewDidAppear, which also fades the
 * panel in. Each icon button carries its position as a tag, and that position indexes socialURLs,
 * so the two arrays pair up by index.
 */
package com.dorririx.sky.ui.panels;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dorririx.sky.R;
import com.dorririx.sky.SystemUI_android;
import com.dorririx.sky.ui.TextView;
import com.dorririx.sky.ui.text.Markup;

import java.util.ArrayList;

public class MOTDPanel extends BasePanel
{
    /**
     * Root layout with the translucent black backdrop; viewDidAppear runs the fade-in animation on
     * it.
     */
    private RelativeLayout view;
    private Spanned _messageText;
    private String[] socialURLs;
    private String[] socialImageNames;
    private ScrollView _scrollView;
    private ImageView _scrollArrow;

    public MOTDPanel(Context context, SystemUI_android sys, Markup markup, Spanned message, String[] socialImageNames, String[] socialURLs)
    {
        super(context, sys, markup);
        _messageText = message;
        this.socialURLs = socialURLs;
        this.socialImageNames = socialImageNames;

        viewDidLoad();
    }

    private void viewDidLoad()
    {
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view = new RelativeLayout(m_activity);
        // An alpha of 178 out of 255 dims whatever lies behind the panel to about 70%.
        view.setBackgroundColor(Color.argb(178, 0, 0, 0));
        setContentView(view);

        RelativeLayout contentView = new RelativeLayout(m_activity);
        view.addView(contentView);

        DisplayMetrics metrics = new DisplayMetrics();
        m_activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        float w = metrics.widthPixels;
        // Height-to-width ratio capped at 9/16, e.g. 1080/2400 = 0.45 stays, but 1536/2048 = 0.75
        // is cut to 0.5625.
        float ratio = (float)metrics.heightPixels/w;
        if(ratio > 9.0f/16.0f)
        {
            ratio = 9.0f/16.0f;
        }

        // The panel takes 36% of the real screen width, e.g. 864 px on a 2400 px wide screen.
        setWidth((int)(w*0.36f));
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, (int)(w*ratio));
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        contentParams.addRule(RelativeLayout.CENTER_VERTICAL);
        contentView.setLayoutParams(contentParams);

        final Rect safeArea = m_activity.GetSafeAreaInsets();
        LinearLayout contentStack = new LinearLayout(m_activity);
        int margin = dp2px(8);
        contentStack.setOrientation(LinearLayout.VERTICAL);
        contentStack.setGravity(Gravity.CENTER);
        // Only the left, top and bottom safe-area insets are applied; the right inset is not added
        // as padding.
        contentStack.setPadding(safeArea.left, safeArea.top, 0, safeArea.bottom);

        TextView messageView = new TextView(m_activity);
        messageView.setGravity(Gravity.LEFT);
        messageView.setText(_messageText, android.widget.TextView.BufferType.SPANNABLE);
        messageView.setBackgroundColor(Color.TRANSPARENT);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        contentStack.addView(messageView);
        LinearLayout.LayoutParams messageParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParms.topMargin = margin;
        messageParms.bottomMargin = margin;
        messageView.setLayoutParams(messageParms);

        RelativeLayout socialCont = new RelativeLayout(m_activity);
        LinearLayout linear = new LinearLayout(m_activity);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        linear.setGravity(Gravity.LEFT);
        socialCont.addView(linear);
        contentStack.addView(socialCont);
        socialCont.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linear.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ArrayList<ImageButton> buttons = new ArrayList<>();
        // One button per image name, in array order, so socialURLs needs at least as many entries
        // as socialImageNames for every tap to find a URL.
        for(String imageName : socialImageNames)
        {
            ImageButton b = new ImageButton(m_activity);
            b.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The tag set below is the button's index in the row and selects the URL in
                    // buttonPressed.
                    buttonPressed((Integer)view.getTag());
                }
            });
            // The drawable is looked up by name at run time after lowercasing, since Android
            // resource names are lowercase.
            int resourceID = m_activity.getResources().getIdentifier(imageName.toLowerCase() , "drawable", m_activity.getBaseContext().getPackageName());
            b.setImageResource(resourceID);
            b.setBackgroundColor(Color.TRANSPARENT);
            b.setScaleType(ImageView.ScaleType.CENTER_CROP);
            b.setPadding(0,0,0,0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp2px(32), dp2px(32));
            lp.topMargin = margin;
            lp.rightMargin = margin;
            b.setLayoutParams(lp);
            // The tag is the list size taken before the add, so buttons get 0, 1, 2 and so on,
            // matching their array positions.
            b.setTag(buttons.size());
            linear.addView(b);
            buttons.add(b);
        }

        _scrollView = new ScrollView(m_activity);
        _scrollView.addView(contentStack);
        contentView.addView(_scrollView);

        // create scroll arrow button
        _scrollArrow = new ImageView(m_activity);
        _scrollArrow.setImageResource(R.drawable.systemui_scrolldownarrow);
        _scrollArrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _scrollArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                scrollArrowTouched();
            }
        });

        // The arrow needs an id so that the scroll view's ABOVE rule can refer to it.
        _scrollArrow.setId(_scrollArrow.hashCode());
        contentView.addView(_scrollArrow);

        // This height and the 8 and 32 margins below are passed as raw pixels, unlike the values
        // wrapped in dp2px.
        int arrowHeight = 48;
        RelativeLayout.LayoutParams scrollArrowFrameAdj = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, arrowHeight);
        scrollArrowFrameAdj.addRule(RelativeLayout.CENTER_HORIZONTAL);
        scrollArrowFrameAdj.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        scrollArrowFrameAdj.topMargin = 8;
        scrollArrowFrameAdj.bottomMargin = 8;
        _scrollArrow.setLayoutParams(scrollArrowFrameAdj);
        RelativeLayout.LayoutParams scrollViewFrameAdj = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        scrollViewFrameAdj.topMargin = 32;
        scrollViewFrameAdj.bottomMargin = 8;
        scrollViewFrameAdj.leftMargin = dp2px(16);
        scrollViewFrameAdj.rightMargin = dp2px(16);
        // Stacks the scroll view above the arrow so the arrow never covers the text.
        scrollViewFrameAdj.addRule(RelativeLayout.ABOVE, _scrollArrow.getId());
        _scrollView.setLayoutParams(scrollViewFrameAdj);
        _scrollView.scrollTo(0,0);
        _scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener()
        {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
            {
                scrollViewDidScroll();
            }
        });

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself, so viewDidLayout runs only once, after the first
                // layout has given the views real measured heights.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                viewDidLayout();
            }
        });

        // Posted to the view's queue, so viewDidAppear runs after the current setup returns.
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                viewDidAppear();
            }
        });
    }

    private void viewDidLayout()
    {
        scrollViewDidScroll();
    }

    private void viewDidAppear()
    {
        scrollViewDidScroll();
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(300);
        view.startAnimation(fadeIn);
    }

    // fades the arrow out as the scroll view approaches its bottom
    private void scrollViewDidScroll()
    {
        // Scrollable distance is the content height minus the viewport height, e.g. 1000 - 600 =
        // 400 px.
        float arrowRange = _scrollView.getChildAt(0).getMeasuredHeight() - _scrollView.getMeasuredHeight();
        // With a range of 400 and scrollY 100, the value is 1 - 0.25 = 0.75, giving alpha 191; at
        // scrollY 400 it reaches 0, and the clamp keeps it between 0 and 1.
        float arrowValue = Math.min(Math.max(0.0f, 1.0f - _scrollView.getScrollY()/arrowRange), 1.0f);
        _scrollArrow.setImageAlpha((int)(arrowValue * 255));
    }

    private void scrollArrowTouched()
    {
        _scrollArrow.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        // Jumping to the bottom fires the scroll listener, which fades the arrow out.
        _scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void buttonPressed(int index)
    {
        // An ACTION_VIEW intent hands the URL to whatever app on the device handles it.
        m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(socialURLs[index])));
    }
}
