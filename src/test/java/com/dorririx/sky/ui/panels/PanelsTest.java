/*
 * Exercises the terms, message and account panels that SystemUI_android shows as popups over a
 * Robolectric GameActivity. Each test clicks views found by walking the popup's view tree and
 * checks the visible texts, started intents and the results list that panel callbacks append to.
 * Panel work is posted to the main looper, so shownPanel and the clicks that sign in run idle()
 * before reading. The accounts singleton outlives each test, so setUp resets both server states
 * and some tests then change client or server fields before opening a panel.
 */
package com.dorririx.sky.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorririx.sky.GameActivity;
import com.dorririx.sky.SystemAccounts_android;
import com.dorririx.sky.SystemAnalytics_android;
import com.dorririx.sky.SystemUI_android;
import com.dorririx.sky.accounts.SystemAccountClientInfo;
import com.dorririx.sky.accounts.SystemAccountClientState;
import com.dorririx.sky.accounts.SystemAccountServerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The three panels as SystemUI_android shows them over GameActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest
{
    private GameActivity activity;
    private SystemUI_android systemUI;
    private SystemAccounts_android accounts;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        systemUI = activity.getSystemUI();
        accounts = SystemAccounts_android.getInstance();
        // The accounts object is a shared singleton, so both server states are reset to UnLinked
        // so that each test starts from the same state.
        accounts.GetGoogleServerInfo().state = SystemAccountServerState.kSystemAccountServerState_UnLinked;
        accounts.GetGameCenterServerInfo().state = SystemAccountServerState.kSystemAccountServerState_UnLinked;
        idle();
    }

    private static void idle()
    {
        // Runs the work posted to the main looper, which is how panels appear and account changes
        // take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PopupWindow shownPanel()
    {
        idle();
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    /** Every view of a type under root, in order. */
    private static <T extends View> List<T> find(View root, Class<T> type)
    {
        // Depth-first and pre-order, so a parent comes before its children and children keep their
        // layout order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
        {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static PanelButton button(PopupWindow panel, String text)
    {
        for (PanelButton button : find(panel.getContentView(), PanelButton.class))
        {
            // Hidden buttons are skipped, so a panel may hold several buttons with the same label
            // as long as only one is visible.
            if (button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText()))
            {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The texts of a panel's plain text views, in order, without the buttons. */
    private static List<String> texts(PopupWindow panel)
    {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(panel.getContentView(), TextView.class))
        {
            // PanelButton and RadioButton both extend TextView, so they are excluded to leave only
            // plain texts.
            if (!(view instanceof PanelButton) && !(view instanceof RadioButton))
            {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void termsAgreeRunsTheHandlerAndCloses()
    {
        systemUI.ShowTOSPanel(new SpannedString("Terms"), new SpannedString("Really?"), "Agree", "Disagree", () -> results.add("agreed"));
        PopupWindow panel = shownPanel();

        button(panel, "Disagree").performClick();
        // Each Disagree click switches between the terms and the confirm text, and the handler
        // does not run.
        assertEquals(List.of("Really?"), texts(panel));
        button(panel, "Disagree").performClick();
        assertEquals(List.of("Terms"), texts(panel));
        assertTrue(panel.isShowing());
        assertTrue(results.isEmpty());

        button(panel, "Agree").performClick();
        assertEquals(List.of("agreed"), results);
        assertFalse(panel.isShowing());
    }

    @Test
    public void messageShowsAndSocialButtonsOpenTheirUrls()
    {
        systemUI.ShowMOTDPanel(new SpannedString("Hello"), new String[]{"Account_Google", "account_gamecenter"},
                new String[]{"https://one.example/a", "https://two.example/b"});
        PopupWindow panel = shownPanel();
        assertEquals(List.of("Hello"), texts(panel));

        // The second image button opens the second URL, so the icons and URLs pair up by index.
        find(panel.getContentView(), ImageButton.class).get(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://two.example/b"), opened.getData());
    }

    @Test
    public void messageArrowScrollsToTheBottomAndFades()
    {
        // 200 lines make the content taller than the scroll view, so there is room to scroll.
        systemUI.ShowMOTDPanel(new SpannedString("News\n".repeat(200)), new String[0], new String[0]);
        PopupWindow panel = shownPanel();
        ScrollView scroll = find(panel.getContentView(), ScrollView.class).get(0);
        ImageView arrow = find(panel.getContentView(), ImageView.class).get(0);
        assertEquals(255, arrow.getImageAlpha());

        arrow.performClick();
        // One second of looper time lets the smooth scroll finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scroll.computeScroll(); // what the next drawn frame does with the smooth scroll
        // The bottom is reached when the offset equals the content height minus the viewport
        // height.
        assertEquals(scroll.getChildAt(0).getHeight() - scroll.getHeight(), scroll.getScrollY());
        assertEquals(0, arrow.getImageAlpha());
    }

    private PopupWindow showAccountPanel()
    {
        // Records each callback as "type option dismiss".
        systemUI.ShowAccountPanel((type, option, dismiss) -> results.add(type + " " + option + " " + dismiss));
        return shownPanel();
    }

    @Test
    public void accountPanelSignsInThenLinks()
    {
        PopupWindow panel = showAccountPanel();
        assertEquals(List.of("Link your account to keep your progress safe.", "Not signed in", "Not linked"), texts(panel));

        button(panel, "Sign In").performClick();
        // Sign-in completes through posted work, so the looper is run before reading the new
        // state.
        idle();

        String name = accounts.GetGoogleClientInfo().alias;
        assertEquals("Signed in as " + name, texts(panel).get(1));
        assertTrue(button(panel, "Sign Out").isEnabled());

        button(panel, "Link").performClick();
        // Link calls back with the Google type, option 4 and dismiss true, and the panel closes.
        assertEquals(List.of("Google 4 true"), results);
        assertFalse(panel.isShowing());
    }

    @Test
    public void accountPanelGoogleStatesAndClose()
    {
        PopupWindow panel = showAccountPanel();
        AccountPanel accountPanel = (AccountPanel) panel;
        SystemAccountClientInfo google = accounts.GetGoogleClientInfo();

        google.state = SystemAccountClientState.kSystemAccountClientState_NotAvailable;
        // Setting the state field directly changes nothing on screen until this refresh.
        accountPanel.refreshClientAndServerInfo();
        assertEquals("Google sign in is not available on this device", texts(panel).get(1));
        assertFalse(button(panel, "Sign In").isEnabled());

        google.state = SystemAccountClientState.kSystemAccountClientState_SigningIn;
        accountPanel.refreshClientAndServerInfo();
        assertEquals("Signing in…", texts(panel).get(1));
        assertFalse(button(panel, "Sign Out").isEnabled());

        google.state = SystemAccountClientState.kSystemAccountClientState_Error;
        google.error = "no network";
        accountPanel.refreshClientAndServerInfo();
        assertEquals("Sign in failed: no network", texts(panel).get(1));
        // In the error state, the reason is shown and Sign In is enabled again.
        assertTrue(button(panel, "Sign In").isEnabled());

        button(panel, "Close").performClick();
        // Close reports a null type and option 0.
        assertEquals(List.of("null 0 true"), results);
        assertFalse(panel.isShowing());
    }

    @Test
    public void accountPanelLinkChoicesFollowTheServerStates()
    {
        accounts.GetGoogleServerInfo().state = SystemAccountServerState.kSystemAccountServerState_UnLinkedOther;
        PopupWindow panel = showAccountPanel();
        assertEquals("This account is already linked to another player", texts(panel).get(2));
        button(panel, "Recover").performClick();

        accounts.GetGameCenterServerInfo().state = SystemAccountServerState.kSystemAccountServerState_Linked;
        // A fresh panel is opened after Recover, and with Game Center linked its Google tab offers
        // Switch.
        button(showAccountPanel(), "Switch").performClick();

        accounts.GetGoogleServerInfo().state = SystemAccountServerState.kSystemAccountServerState_LinkedOther;
        accounts.GetGoogleServerInfo().alias = "Sam";
        panel = showAccountPanel();
        assertEquals("Linked to Sam", texts(panel).get(2));
        button(panel, "Switch").performClick();

        // Recover gives option 3, and both Switch clicks give option 2 for Google.
        assertEquals(List.of("Google 3 true", "Google 2 true", "Google 2 true"), results);
    }

    @Test
    public void accountPanelTabs()
    {
        accounts.GetGameCenterServerInfo().state = SystemAccountServerState.kSystemAccountServerState_Linked;
        accounts.GetGameCenterServerInfo().alias = "Kit";
        PopupWindow panel = showAccountPanel();
        // Tabs in order: 0 is Google, 1 is Game Center, 2 shows the player's code.
        List<RadioButton> tabs = find(panel.getContentView(), RadioButton.class);
        assertEquals("Game Center", tabs.get(1).getText().toString());

        tabs.get(1).performClick();
        // On the Game Center tab the first text is empty, and Unlink stays disabled.
        assertEquals(List.of("", "Game Center is only available on Apple devices", "Linked to Kit"), texts(panel));
        assertFalse(button(panel, "Unlink").isEnabled());

        tabs.get(2).performClick();
        // The third tab shows the analytics user id as the code.
        assertEquals("Your code: " + SystemAnalytics_android.getInstance().GetUserId(), texts(panel).get(2));
        for (PanelButton button : find(panel.getContentView(), PanelButton.class))
        {
            // On this tab, Close is the only visible button.
            assertEquals("Close".contentEquals(button.getText()), button.getVisibility() == View.VISIBLE);
        }

        tabs.get(0).performClick();
        // Going back to the first tab shows the Google sign-in status again.
        assertEquals("Not signed in", texts(panel).get(1));
    }
}
