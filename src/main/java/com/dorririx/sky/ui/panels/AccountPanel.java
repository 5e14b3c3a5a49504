/*
 * Builds and runs a full-screen popup for managing game accounts, with three tabs for Google, Game
 * Center and a recovery code. The constructor builds the view tree once through viewDidLoad, and
 * updateView then fills the logo, labels and buttons for the tab in mSelectedSegmentIndex from
 * state read fresh from the SystemAccounts_android singleton. updateView runs again on every tab
 * change and whenever refreshClientAndServerInfo is called. The sign-in button calls the
 * singleton's sign-in or sign-out directly and leaves the panel open. The link and close buttons
 * end the panel: they pass an account name and an AccountPanelResultOptions ordinal to the Handle,
 * then dismiss.
 */
package com.dorririx.sky.ui.panels;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorririx.sky.GameActivity;
import com.dorririx.sky.SystemAccounts_android;
import com.dorririx.sky.SystemAnalytics_android;
import com.dorririx.sky.SystemUI_android;
import com.dorririx.sky.accounts.SystemAccountClientInfo;
import com.dorririx.sky.accounts.SystemAccountClientState;
import com.dorririx.sky.accounts.SystemAccountServerInfo;
import com.dorririx.sky.accounts.SystemAccountServerState;
import com.dorririx.sky.accounts.SystemAccountType;
import com.dorririx.sky.ui.text.Markup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AccountPanel extends BasePanel
{
    /**
     * Callback that receives the panel's outcome. From this class accountType is "Google",
     * "AppleGameCenter" or null, options is an AccountPanelResultOptions ordinal, and dismissPanel
     * is always true.
     */
    public interface Handle
    {
        void run(String accountType, int options, boolean dismissPanel);
    }
    private Handle mHandler;
    private HashMap<Object, Object> mTextAttributedStrings;
    /**
     * Cache of localized button titles keyed by localization key. An entry is filled on first use
     * and then reused for the panel's lifetime.
     */
    private HashMap<Object, Object> mButtonLocalizedStrings;

    private RadioGroup mSegmentedControl;
    private TextView mStateHeaderTextView;
    private TextView mSignInTextView;
    private PanelButton mSignInButton;
    private TextView mLinkTextView;
    private PanelButton mLinkButton;
    private RelativeLayout view;
    private RelativeLayout _containerContentView;
    private PanelButton   _closeButton;
    private LinearLayout mVStackViewOuter;
    private LinearLayout mHStackViewInner;
    private LinearLayout mLogoVStackView;
    private ImageView mLogoImageView;
    /**
     * Position of the checked tab: 0 is Google, 1 is Game Center and 2 is the recovery code.
     * updateView treats any value other than 1 or 2 as Google.
     */
    private int mSelectedSegmentIndex;
    private LinearLayout mStateVStackView;
    private LinearLayout mSignInHStackView;
    private LinearLayout mLinkHStackView;
    
    /**
     * Drawable resource ids looked up by name in viewDidLoad. Resources.getIdentifier returns 0
     * when no drawable of that name exists in the app package.
     */
    private int mGameCenterLogo;
    private int mGoogleLogo;
    
    /**
     * Only the ordinal of each constant reaches the handler, so the declaration order is part of
     * the contract with the receiver. Inserting or reordering constants changes the numbers it
     * receives; for example UserClosedPanel is 0 and UnlinkAccount is 5.
     */
    private enum AccountPanelResultOptions
    {
        kAccountPanel_UserClosedPanel,
        kAccountPanel_AskToExternallySignIn,
        kAccountPanel_AskToSwitchAccount,
        kAccountPanel_AskToRecoverAccount,
        kAccountPanel_LinkAccount,
        kAccountPanel_UnlinkAccount
    }
        
	/**
	 * The handler must be non-null, because closeAndCallHandlerWithResult calls it without a
	 * check. The index is set to 0 before viewDidLoad, so the first updateView shows the Google
	 * tab, which matches the segment checked by default.
	 */
	public AccountPanel(Context inContext, SystemUI_android inSystemUI, Markup inMarkup, Handle handler)
	{
	    super(inContext, inSystemUI, inMarkup);
	    mHandler = handler;
	    
	    // initialize the data members
	    mTextAttributedStrings = new HashMap<Object, Object>();
	    mButtonLocalizedStrings = new HashMap<Object, Object>();
	    mSelectedSegmentIndex = 0;
	    
        // build the view hierarchy
        viewDidLoad();
	}
	
	   /**
	    * Re-reads all account state and redraws the current tab. The panel does not watch for
	    * account changes itself, so a change is only shown after this or a tab switch.
	    */
	   public void refreshClientAndServerInfo()
	    {
	        updateView();
	    }

    
    /**
     * Builds the whole view tree once and ends by filling it through updateView. Layout: a
     * transparent full-screen root centers a rounded grey card. The card holds a vertical stack
     * with the tab bar, a row of the logo column beside the state column, and the close button.
     * The state column holds the header, the sign-in row and the link row, and each row pairs a
     * text with a button.
     */
    private void viewDidLoad()
    {
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The root matches the window in both directions, so the card's CENTER_IN_PARENT rule
        // centers it on the whole screen.
        view = new RelativeLayout(m_activity);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        
        _containerContentView = new RelativeLayout(m_activity);
        // A freshly built RelativeLayout normally has no background, so this branch creates the
        // GradientDrawable that receives the color, alpha and corner radius below.
        GradientDrawable drawable = (GradientDrawable) _containerContentView.getBackground();
        if (drawable == null) {
            drawable = new GradientDrawable();
            _containerContentView.setBackground(drawable);
        }
        drawable.setColor(Color.LTGRAY);
        drawable.setAlpha(229); // 90% opacity
        drawable.setCornerRadius(dp2px(12.0F)); // Rounded corners
        view.addView(_containerContentView);

        // Set the width programmatically
        DisplayMetrics metrics = new DisplayMetrics();
        m_activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // The card is 90% of the full physical display width, because getRealMetrics includes
        // system bar areas. For example, 1080 px gives (int)(1080 * 0.9) = 972 px, and the height
        // wraps the content.
        int screenWidth = (int) (metrics.widthPixels * 0.9f);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        _containerContentView.setLayoutParams(containerParams);   

        mVStackViewOuter = new LinearLayout(m_activity); // vertical stack holding the panel content
        mVStackViewOuter.setOrientation(LinearLayout.VERTICAL);
        mVStackViewOuter.setGravity(Gravity.CENTER);
        
        // The labels are added in order Google, Game Center, recovery code, so their positions
        // must match the indexes that updateView, onSignInButton and onLinkButton test.
        mSegmentedControl = addSegmentedControl(new ArrayList<String>() {{
                add(m_systemUI.LocalizeString("account_panel_type_google"));
                add(m_systemUI.LocalizeString("account_panel_type_gamecenter"));
                add(m_systemUI.LocalizeString("account_panel_type_recovery_code"));
            }});
        // The tab bar has its own params with a 16 dp bottom margin and is centered horizontally.
        // The top of 0 is skipped by SetMarginsV.
        SetMarginsV(mSegmentedControl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp2px(16.0F));
        
        mHStackViewInner = new LinearLayout(m_activity);
        mHStackViewInner.setOrientation(LinearLayout.HORIZONTAL);
        mHStackViewInner.setGravity(Gravity.CENTER);
        
        // the logo changes with the selected account type
        mLogoVStackView = new LinearLayout(m_activity);
        mLogoVStackView.setOrientation(LinearLayout.VERTICAL);
        mLogoVStackView.setGravity(Gravity.CENTER);
        mLogoImageView = new ImageView(m_activity);
        mGameCenterLogo = m_activity.getResources().getIdentifier("account_gamecenter", "drawable", m_activity.getPackageName());
        mGoogleLogo = m_activity.getResources().getIdentifier("account_google", "drawable", m_activity.getPackageName());
        // This initial image is replaced on each updateView anyway. Tab 2 hides the logo rather
        // than changing it.
        mLogoImageView.setImageResource(mGoogleLogo);  // Google logo shown initially
        mLogoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        // state view - stack vertically
        mStateVStackView = new LinearLayout(m_activity);
        mStateVStackView.setOrientation(LinearLayout.VERTICAL);
        mStateVStackView.setGravity(Gravity.CENTER);
        
        // add a state header
        mStateHeaderTextView = new TextView(m_activity);
        // LinkMovementMethod makes links in the marked-up spannable text tappable. setTextViewText
        // sets text as SPANNABLE for this reason.
        mStateHeaderTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mStateHeaderTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        mStateHeaderTextView.setTextColor(Color.BLACK);
        mStateHeaderTextView.setGravity(Gravity.LEFT);
        
        mSignInHStackView = new LinearLayout(m_activity);
        mSignInHStackView.setOrientation(LinearLayout.HORIZONTAL);
        mSignInHStackView.setGravity(Gravity.LEFT);
        
        mSignInTextView = new TextView(m_activity);
        mSignInTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mSignInTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        mSignInTextView.setTextColor(Color.BLACK);
        
        // Each listener calls back into the panel, so every button action reads the current
        // mSelectedSegmentIndex at click time.
        mSignInButton = new PanelButton(m_activity, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSignInButton();
            }
        });
        mSignInButton.setPressed(false);

        mLinkHStackView = new LinearLayout(m_activity);
        mLinkHStackView.setOrientation(LinearLayout.HORIZONTAL);
        mLinkHStackView.setGravity(Gravity.LEFT);
        
        mLinkTextView = new TextView(m_activity);
        mLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mLinkTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        mLinkTextView.setTextColor(Color.BLACK);
        
        mLinkButton = new PanelButton(m_activity, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLinkButton();
            }
        });
        mLinkButton.setPressed(false);

        // close button
        _closeButton = new PanelButton(m_activity, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseButton();
            }
        });
        // The close button title comes through the same cache as the other buttons and is never
        // hidden by updateView.
        setButton(_closeButton, true, "system_button_close", false);
         
        // A new params object is created for each view, so that no two views share and mutate the
        // same margins.
        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
        marginParams.leftMargin = dp2px(16.0F);
        mStateVStackView.setLayoutParams(marginParams);
        marginParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
        marginParams.topMargin = dp2px(8.0F);
        marginParams.bottomMargin = dp2px(8.0F);
        mStateHeaderTextView.setLayoutParams(marginParams);
        marginParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
        marginParams.topMargin = dp2px(8.0F);
        marginParams.bottomMargin = dp2px(8.0F);
        mSignInHStackView.setLayoutParams(marginParams);
        marginParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
        marginParams.topMargin = dp2px(8.0F);
        marginParams.bottomMargin = dp2px(8.0F);
        mLinkHStackView.setLayoutParams(marginParams);
        ViewGroup.MarginLayoutParams closeButtonParams = new ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        closeButtonParams.topMargin = dp2px(8.0F);
        closeButtonParams.bottomMargin = dp2px(8.0F);
        _closeButton.setLayoutParams(closeButtonParams);
        
        // Weight 1 lets the text take the width left over in its row, which pushes the button to
        // the row's end. The link row below uses the same arrangement.
        LinearLayout.LayoutParams signInTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        signInTextParams.topMargin = 0;
        signInTextParams.bottomMargin = 0;
        signInTextParams.weight = 1;
        signInTextParams.gravity = Gravity.CENTER_VERTICAL;
        mSignInTextView.setLayoutParams(signInTextParams);
        LinearLayout.LayoutParams signInButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        signInButtonParams.topMargin = dp2px(8.0F);
        signInButtonParams.bottomMargin = dp2px(8.0F);
        mSignInButton.setLayoutParams(signInButtonParams);        
        LinearLayout.LayoutParams linkTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linkTextParams.topMargin = 0;
        linkTextParams.bottomMargin = 0;
        linkTextParams.weight = 1;
        linkTextParams.gravity = Gravity.CENTER_VERTICAL;
        mLinkTextView.setLayoutParams(linkTextParams);
        LinearLayout.LayoutParams linkButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linkButtonParams.topMargin = dp2px(8.0F);
        linkButtonParams.bottomMargin = dp2px(8.0F);
        mLinkButton.setLayoutParams(linkButtonParams);        
        // Children are attached only after their params are set. The order of the addView calls
        // fixes their top-to-bottom and left-to-right order on screen.
        _containerContentView.addView(mVStackViewOuter);
        mVStackViewOuter.addView(mSegmentedControl);
        mVStackViewOuter.addView(mHStackViewInner);
        mHStackViewInner.addView(mLogoVStackView);
        mLogoVStackView.addView(mLogoImageView);
        mHStackViewInner.addView(mStateVStackView);
        mStateVStackView.addView(mStateHeaderTextView);
        mStateVStackView.addView(mSignInHStackView);
        mSignInHStackView.addView(mSignInTextView);
        mSignInHStackView.addView(mSignInButton);
        mStateVStackView.addView(mLinkHStackView);
        mLinkHStackView.addView(mLinkTextView);
        mLinkHStackView.addView(mLinkButton);
        mVStackViewOuter.addView(_closeButton);

        // The outer stack stretches between the card's left and right edges, with a 16 dp inset on
        // all four sides.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParams.leftMargin = dp2px(16.0F);
        layoutParams.bottomMargin = dp2px(16.0F);
        layoutParams.topMargin = dp2px(16.0F);
        layoutParams.rightMargin = dp2px(16.0F);
        mVStackViewOuter.setLayoutParams(layoutParams);

        // The first fill uses index 0, so the Google state is shown before the user touches any
        // tab.
        updateView();
    }
    
    /**
     * Builds a tab bar from RadioButtons with no radio indicator, styled only through their
     * backgrounds. The checked segment is drawn black with white text, and the others are outlined
     * in black with black text. The RadioGroup keeps exactly one segment checked.
     */
    private RadioGroup addSegmentedControl(ArrayList<String> segments) {
        RadioGroup segmentedControl = new RadioGroup(m_activity);
        segmentedControl.setOrientation(RadioGroup.HORIZONTAL);

        for (int i = 0; i < segments.size(); i++) {
            String segmentText = segments.get(i);

            RadioButton radioButton = new RadioButton(m_activity);
            radioButton.setText(segmentText);
            radioButton.setButtonDrawable(null); // Remove default radio button appearance
            segmentedControl.addView(radioButton);

            float radius = GameActivity.AppleConvertAndroidScale(12);
            // Round the outer corners of the first and last segments
            boolean isFirstInGroup = i == 0;
            // Only the outer corners are rounded. With three segments the first rounds its left
            // corners, the last its right corners and the middle none; a single segment would
            // round all four.
            boolean isLastInGroup = i == segments.size() - 1;
            float topLeftRadius = isFirstInGroup ? radius : 0;
            float topRightRadius = isLastInGroup ? radius : 0;
            float bottomRightRadius = isLastInGroup ? radius : 0;
            float bottomLeftRadius = isFirstInGroup ? radius : 0;
            // Create drawables for checked and unchecked states
            GradientDrawable checked = new GradientDrawable();
            // GradientDrawable takes eight radii, an x and y pair per corner, so each corner value
            // appears twice.
            checked.setCornerRadii(new float[] {
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius
            }); // top-left, top-right, bottom-right, bottom-left
            checked.setColor(Color.BLACK);

            GradientDrawable unchecked = new GradientDrawable();
            unchecked.setCornerRadii(new float[] {
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius
            }); // top-left, top-right, bottom-right, bottom-left
            // The stroke width is 4 raw pixels, not dp, so it looks thinner on denser screens. The
            // same applies to the padding set below.
            unchecked.setStroke(4, Color.BLACK);

            // Matching on state_checked and its negation gives every button state a drawable. The
            // text color list below uses the same two states.
            StateListDrawable selector = new StateListDrawable();
            selector.addState(new int[]{android.R.attr.state_checked}, checked);
            selector.addState(new int[]{-android.R.attr.state_checked}, unchecked);
            radioButton.setBackground(selector);

            // Set text color
            ColorStateList textColorStateList = new ColorStateList(
                new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_checked},
                },
                new int[]{
                    Color.WHITE,
                    Color.BLACK
                }
            );
            radioButton.setTextColor(textColorStateList);

            // Set the first radio button as checked by default
            radioButton.setChecked(isFirstInGroup);
            radioButton.setPadding(32, 8, 32, 8);
        }

        // The listener is attached only after the loop, so checking the first segment while
        // building does not reach onSegmentAction.
        segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // update the panel for the selected segment
                onSegmentAction(group, checkedId);
            }
        });

        return segmentedControl;
    }    
    
    /**
     * Looks up the localized text, replaces every "{{1}}" with replaceString when it is non-null,
     * and sets the marked-up result at a 16 default game font size. For example, with a template
     * "Linked as {{1}}" and an alias "abc", the label reads "Linked as abc". With a null
     * replaceString any placeholder stays as written.
     */
    private void setTextViewText(TextView label, String localizeString, String replaceString)
    {
        String strLocalized = m_systemUI.LocalizeString(localizeString);
            
        // substitute the optional parameter
        if (replaceString != null)
        {
            strLocalized = strLocalized.replace("{{1}}", replaceString);
        }

        // BufferType.SPANNABLE keeps the markup spans mutable so the link movement method can act
        // on them.
        label.setText(m_markup.GetMarkedUpString(strLocalized, new ArrayList<>(Arrays.asList(m_markup.DefaultFontGame(16.0f))),
                false), TextView.BufferType.SPANNABLE);
    }
        
    /**
     * A null key hides and disables the button. Any other key shows it with the localized title,
     * enabled or not as asked. With localizeDynamic true, the title is set as separate enabled and
     * disabled texts, with red used for the enabled state; otherwise one plain title is set.
     */
    private void setButton(PanelButton button, boolean enabled, String localizeString, boolean localizeDynamic)
    {
        if (localizeString != null)
        {
            // Each key is localized only once, on first use. Later calls with the same key reuse
            // the cached title.
            String strLocalized = (String) mButtonLocalizedStrings.get(localizeString);
            if (strLocalized == null)
            {
                strLocalized = m_systemUI.LocalizeString(localizeString);
                mButtonLocalizedStrings.put(localizeString,strLocalized);
            }
            if( localizeDynamic )
            {
                button.setEnabledText(strLocalized, Color.RED);
                button.setDisabledText(strLocalized);
            }
            else
            {
                button.setText(strLocalized);
            }
            // Visibility is set back to VISIBLE here because tab 2 hides both state buttons
            // directly and a null key hides them too.
            button.setEnabled(enabled);
            button.setVisibility(View.VISIBLE);
        }
        else
        {
            button.setVisibility(View.GONE);
            button.setEnabled(false);
        }
    }
    
    /**
     * Replaces the view's layout params with LinearLayout params, so it only applies to children
     * of a LinearLayout. A zero margin is skipped and keeps the default of 0.
     */
    private static void SetMarginsV(View view, int width, int height, int top, int bottom, int gravity)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            width, height
        );
        params.gravity = gravity;
        if( top != 0 )
            params.topMargin = top;
        if( bottom != 0 )
            params.bottomMargin = bottom;
        view.setLayoutParams(params);
    }
    
    /**
     * Same as the full form with the gravity fixed to CENTER_HORIZONTAL.
     */
    private static void SetMarginsV(View view, int width, int height, int top, int bottom )
    {
        SetMarginsV(view, width, height, top, bottom, Gravity.CENTER_HORIZONTAL);
    }
    
    /**
     * Redraws the panel for the selected tab from state read at this moment. Each tab sets every
     * label and both buttons, so nothing shown for the previous tab survives the switch.
     */
    private void updateView()
    {
        switch (mSelectedSegmentIndex)
        {
            // The default branch covers index 0 and any other unexpected index.
            default: // google
                {
                    // Google client state drives the sign-in row, and Google server state drives
                    // the link row.
                    SystemAccountClientInfo client_info = SystemAccounts_android.getInstance().GetGoogleClientInfo();
                    SystemAccountServerInfo server_info = SystemAccounts_android.getInstance().GetGoogleServerInfo();
                    
                    // set google logo image
                    mLogoImageView.setImageResource(mGoogleLogo);
                    mLogoImageView.setVisibility(View.VISIBLE);
                    
                    // Set the header
                    setTextViewText(mStateHeaderTextView, "account_panel_header", null );
                    
                    // setup signin state
                    switch (client_info.state)
                    {
                        // Signed in: the label names the alias and the enabled button offers
                        // sign-out. onSignInButton maps a click in this state to SignOutGoogle.
                        case kSystemAccountClientState_SignedIn:
                            setTextViewText(mSignInTextView,"account_panel_signed_in_google_state", client_info.alias);        
                            setButton(mSignInButton,true, "account_panel_button_title_sign_out", false);
                            break;
                        // Both in-progress states disable the button, so a second request cannot
                        // be started. Each shows a title rather than hiding it.
                        case kSystemAccountClientState_SigningOut:
                            setTextViewText(mSignInTextView,"account_panel_signing_out_state", null);        
                            setButton(mSignInButton,false, "account_panel_button_title_sign_in", false);
                            break;
                        case kSystemAccountClientState_SigningIn:        
                            setTextViewText(mSignInTextView,"account_panel_signing_in_state", null);        
                            setButton(mSignInButton,false, "account_panel_button_title_sign_out", false);
                            break;
                        case kSystemAccountClientState_NotAvailable:
                            setTextViewText(mSignInTextView,"account_panel_google_not_available", null);        
                            setButton(mSignInButton,false, "account_panel_button_title_sign_in", false);
                            break;
                        // Error shows the error text and enables the button, so the user can retry
                        // signing in. Any other state is treated as signed out.
                        case kSystemAccountClientState_Error:
                            setTextViewText(mSignInTextView,"account_panel_sign_in_error", client_info.error);        
                            setButton(mSignInButton,true, "account_panel_button_title_sign_in", false);
                            break;
                        default:
                            setTextViewText(mSignInTextView,"account_panel_signed_out_state", null);        
                            setButton(mSignInButton,true, "account_panel_button_title_sign_in", false);
                            break;    
                    }
                    
                    // setup link state
                    switch (server_info.state)
                    {
                        
                        // Linked shows the alias, but the unlink button is shown disabled.
                        case kSystemAccountServerState_Linked:
                            setTextViewText(mLinkTextView, "account_panel_linked_google_state", server_info.alias );       
                            setButton(mLinkButton, false, "account_panel_button_title_unlink", false);
                            break;
                        case kSystemAccountServerState_Linking:
                            setTextViewText(mLinkTextView, "account_panel_linking_state", null);       
                            setButton(mLinkButton, false, null, false);
                            break;
                        case kSystemAccountServerState_UnLinking:
                            setTextViewText(mLinkTextView, "account_panel_unlinking_state" , null);       
                            setButton(mLinkButton,false, null, false);
                            break;
                        // Linking is offered only while the Google client is signed in. Otherwise
                        // the link button is hidden.
                        case kSystemAccountServerState_UnLinked:
                            setTextViewText(mLinkTextView, "account_panel_unlinked_state" , null);       
                            // only allow linking if the client has signed in
                            if (client_info.state == SystemAccountClientState.kSystemAccountClientState_SignedIn) 
                            {
                                setButton(mLinkButton, true, "account_panel_button_title_link_or_recover", false);
                            }
                            else
                            {
                                setButton(mLinkButton, false, null, false);
                            }
                            break;
                        case kSystemAccountServerState_Recovering:
                            setTextViewText(mLinkTextView,"account_panel_link_recovering_state" , null);       
                            setButton(mLinkButton, false, null, false);
                            break;
                        // Both "other" states read the Game Center server state. This choice must
                        // match onLinkButton, which makes the same decision when clicked.
                        case kSystemAccountServerState_UnLinkedOther:
                        case kSystemAccountServerState_LinkedOther:
                        {
                            // we need to get game center info so we can build a smarter prompt
                            SystemAccountServerInfo game_center_server_info = SystemAccounts_android.getInstance().GetGameCenterServerInfo();
                            if (server_info.state == SystemAccountServerState.kSystemAccountServerState_UnLinkedOther)
                            {
                                setTextViewText(mLinkTextView,"account_panel_link_already_state" , null);       
                                // If Game Center is neither Linked nor LinkedOther the button
                                // offers recovery; otherwise it offers a switch. For example, Game
                                // Center UnLinked gives "recover", and Game Center Linked gives
                                // "switch".
                                if ((game_center_server_info.state != SystemAccountServerState.kSystemAccountServerState_Linked) &&
                                    (game_center_server_info.state != SystemAccountServerState.kSystemAccountServerState_LinkedOther)) {                                
                                    setButton(mLinkButton, true, "account_panel_button_title_recover", false);
                                }
                                else
                                {
                                    setButton(mLinkButton, true, "account_panel_button_title_switch", false);
                                }
                            }
                            else
                            {
                                if (server_info.state == SystemAccountServerState.kSystemAccountServerState_LinkedOther) {                                
                                    setTextViewText(mLinkTextView, "account_panel_linked_google_state" , server_info.alias);       
                                    setButton(mLinkButton, true, "account_panel_button_title_switch", false);
                                }
                            }
                            
                            break;
                        }
                        // Every server state not listed, such as an error, shows the error text
                        // and hides the link button.
                        default:
                            setTextViewText(mLinkTextView, "account_panel_link_error_state", null );       
                            setButton(mLinkButton, false, null, false);
                            break;
                    }
                }
                break;
            // The Game Center tab only displays state. Both of its buttons are either hidden or
            // disabled, so nothing on this tab starts an action.
            case 1: // gamecenter
                {
                    SystemAccountServerInfo server_info = SystemAccounts_android.getInstance().GetGameCenterServerInfo();
                    
                    // set game center logo image
                    mLogoImageView.setImageResource(mGameCenterLogo);
                    mLogoImageView.setVisibility(View.VISIBLE);
                    
                    // set the header to empty for now
                    setTextViewText( mStateHeaderTextView, "simple_ui_text", "");       
                    
                    // Game Center offers no sign in / sign out action here
                    setTextViewText(mSignInTextView, "account_panel_signed_out_gamecenter_state", null);        
                    setButton(mSignInButton, false, null, false);
                    
                    // setup link state
                    switch (server_info.state)
                    {
                        // Linked shows the Game Center alias with a disabled unlink title. Every
                        // other state shows the unlinked text and hides the button.
                        case kSystemAccountServerState_Linked:
                            setTextViewText(mLinkTextView, "account_panel_linked_gamecenter_state", server_info.alias );       
                            setButton(mLinkButton, false, "account_panel_button_title_unlink", false);
                            break;
                        default:
                            setTextViewText(mLinkTextView, "account_panel_unlinked_state" , null);       
                            setButton(mLinkButton, false, null, false);
                            break;
                    }                    
                }
                break;
            // The recovery tab hides the logo and both buttons directly, and shows the analytics
            // user id in the link label's "{{1}}" placeholder.
            case 2: // recovery code
                mLogoImageView.setVisibility(View.GONE);
                setTextViewText(mStateHeaderTextView, "account_panel_header_code", null);
                setTextViewText(mSignInTextView, "account_panel_recovery_code_message_02", null);
                mSignInButton.setVisibility(View.GONE);
                setTextViewText(mLinkTextView, "account_panel_recovery_code_message_01", SystemAnalytics_android.getInstance().GetUserId());
                mLinkButton.setVisibility(View.GONE);
                break;
        }
    }
        
        /**
         * checkedId is a view id, not a position, so the index is found by scanning the children
         * for the checked button. If none is checked, the previous index is kept.
         */
        private void onSegmentAction(RadioGroup group, int checkedId)
        {
            // show selected text accounts and buttons based on the active tab (platform)
            for (int i=0; i<group.getChildCount(); i++) {
                RadioButton radioButton = (RadioButton) group.getChildAt(i);
                if (radioButton.isChecked()) {
                    mSelectedSegmentIndex = i;
                    break;
                }
            }
            
            updateView();
        }
        
        /**
         * Acts only on the Google tab. Every state other than SignedIn starts a sign-in. The state
         * is read fresh at click time, and the view is not redrawn here; the label changes on the
         * next updateView.
         */
        private void onSignInButton()
        {
            // only the Google tab has a sign in action
            if (mSelectedSegmentIndex == 0)
            {
                SystemAccountClientInfo client_info = SystemAccounts_android.getInstance().GetGoogleClientInfo();
                switch( client_info.state )
                {
                    case kSystemAccountClientState_SignedIn:
                        SystemAccounts_android.getInstance().SignOutGoogle();
                        break;
                    default:
                        SystemAccounts_android.getInstance().SignInGoogle();
                        break;
                }
            }
        }
        
        /**
         * Mirrors updateView's link-row logic for the Google tab, reading both server states again
         * at click time. UnLinkedOther asks to recover (3) or switch (2) depending on Game Center,
         * LinkedOther asks to switch (2), Linked asks to unlink (5) and UnLinked asks to link (4).
         * Any other state does nothing and the panel stays open.
         */
        private void onLinkButton()
        {
            // Bounce back to the main panel with the correct callback indication
            if (mSelectedSegmentIndex == 0)
            {
                SystemAccountServerInfo server_info = SystemAccounts_android.getInstance().GetGoogleServerInfo();            
                SystemAccountServerInfo game_center_server_info = SystemAccounts_android.getInstance().GetGameCenterServerInfo();            
                if (server_info.state == SystemAccountServerState.kSystemAccountServerState_UnLinkedOther)
                {
                    if ((game_center_server_info.state != SystemAccountServerState.kSystemAccountServerState_Linked) &&
                            (game_center_server_info.state != SystemAccountServerState.kSystemAccountServerState_LinkedOther)) {                   
                        // the account is linked elsewhere and game center is not linked, ask to recover
                        closeAndCallHandlerWithResult(SystemAccountType.kSystemAccountType_Google, AccountPanelResultOptions.kAccountPanel_AskToRecoverAccount);
                    }
                    else {
                         // the account is linked elsewhere and game center is linked, ask to switch
                         closeAndCallHandlerWithResult(SystemAccountType.kSystemAccountType_Google, AccountPanelResultOptions.kAccountPanel_AskToSwitchAccount);
                     }
                    }
                    else if (server_info.state == SystemAccountServerState.kSystemAccountServerState_LinkedOther) {
                        // linked to another account, ask to switch
                        closeAndCallHandlerWithResult(SystemAccountType.kSystemAccountType_Google, AccountPanelResultOptions.kAccountPanel_AskToSwitchAccount);
                    }
                    else if (server_info.state == SystemAccountServerState.kSystemAccountServerState_Linked) {
                     // already linked, ask to unlink
                     closeAndCallHandlerWithResult(SystemAccountType.kSystemAccountType_Google, AccountPanelResultOptions.kAccountPanel_UnlinkAccount);
                    }
                else if (server_info.state == SystemAccountServerState.kSystemAccountServerState_UnLinked) {
                    // just normal linking account
                    closeAndCallHandlerWithResult(SystemAccountType.kSystemAccountType_Google, AccountPanelResultOptions.kAccountPanel_LinkAccount);
                }
            }
        }
        
        /**
         * Kind kSystemAccountType_Count falls into the default branch of the name mapping, so the
         * handler receives a null account and option 0.
         */
        private void onCloseButton() {
            closeAndCallHandlerWithResult(SystemAccountType.kSystemAccountType_Count, AccountPanelResultOptions.kAccountPanel_UserClosedPanel);
        }

        /**
         * Plays a key-tap haptic on the root view, maps the account type to the name the handler
         * expects, and reports the result before dismissing the panel. Any type other than Google
         * or AppleGameCenter maps to null.
         */
        private void closeAndCallHandlerWithResult(SystemAccountType account, AccountPanelResultOptions options) {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            String linkTo;
            switch( account )
            {
            case kSystemAccountType_Google:
                linkTo = "Google";
                break;
            case kSystemAccountType_AppleGameCenter:
                linkTo = "AppleGameCenter";
                break;
            default:
                linkTo = null;
                break;
            }

            // options arrives as its ordinal. For example, kAccountPanel_LinkAccount becomes 4.
            mHandler.run(linkTo, options.ordinal(), true);
            // Dismissal comes after the callback, so the handler runs while the panel is still
            // showing.
            dismiss();            
        }
}
