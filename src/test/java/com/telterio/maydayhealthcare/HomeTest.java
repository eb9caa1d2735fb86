/*
 * Drives the logged-in home screen and each screen it opens under Robolectric, with data coming
 * from the web service the app is pointed at. The first test logs in through the launched app and
 * builds HomeActivity from the intent that logging in produced; the other four start from the base
 * class's home() helper. Each test clicks views, then checks view text and visibility, the intents
 * the clicks start, toasts, Parse installation fields and the service's log. Loading is
 * asynchronous, so results that depend on the service are polled with waitFor rather than asserted
 * at once.
 */
package com.telterio.maydayhealthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.telterio.maydayhealthcare.activities.CalendarActivity;
import com.telterio.maydayhealthcare.activities.HomeActivity;
import com.telterio.maydayhealthcare.activities.MessagesActivity;
import com.telterio.maydayhealthcare.activities.ReferAFriendActivity;
import com.telterio.maydayhealthcare.activities.SettingsActivity;
import com.telterio.maydayhealthcare.activities.WebViewActivity;
import com.telterio.maydayhealthcare.model.User;
import com.telterio.maydayhealthcare.util.StorageUtils;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    @Test
    public void homeGreetsCountsUnreadOnEachResumeAndOpensEachScreen() throws Exception {
        // The intent that logging in leads to is passed to buildActivity, so the home screen opens
        // with whatever extras login put on it.
        Intent next = logIn(StartTest.launch(), EMAIL, PASSWORD);
        // setup() takes the activity through create, start and resume, so its views exist and the
        // resume-time loading has begun.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, next).setup();
        HomeActivity home = controller.get();
        TextView count = home.findViewById(R.id.HomeMessagesCountLabel);
        // The unread count comes back from the service after the screen is shown, so asserting "1"
        // straight after setup could see the old value.
        waitFor(() -> "1".equals(count.getText().toString()));
        assertEquals("Hi Jane Carter", ((TextView) home.findViewById(R.id.HomeWelcomeLabel)).getText().toString());
        // The user saved under USER_KEY already holds the loaded thread; at least three messages
        // is what the messages test below reads as rows.
        assertTrue(((User) StorageUtils.retrieveObject(home, MyApplication.USER_KEY)).getMessages().size() >= 3);

        // Emptying the in-memory message list and cycling pause and resume shows two steps on
        // resume: the label is first set from the local list (0), then a fresh fetch brings it
        // back to 1; without that fetch the wait below would time out.
        MyApplication.user.setMessages(new ArrayList<>());
        controller.pause().resume();
        assertEquals("0", count.getText().toString());
        waitFor(() -> "1".equals(count.getText().toString()));

        // The two arrays are paired by index: clicking buttons[i] must start screens[i], so a new
        // button needs its screen at the same position. The messages button and the messages label
        // both lead to MessagesActivity.
        int[] buttons = {R.id.HomeSettingsButton, R.id.HomeAvailabilityButton, R.id.HomeMessagesButton, R.id.HomePayslipsButton,
                R.id.HomeReferAFriendButton, R.id.HomeMessagesLabel};
        Class<?>[] screens = {SettingsActivity.class, CalendarActivity.class, MessagesActivity.class, WebViewActivity.class,
                ReferAFriendActivity.class, MessagesActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the intent off the shadow's queue, so each click is
            // checked against its own intent and not an earlier one.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void messagesShowTheThreadAndSendAReply() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.HomeMessagesButton).performClick();
        MessagesActivity messages = next(home, MessagesActivity.class);
        ListAdapter rows = messages.getListAdapter();
        // The thread loads in the background; the rows are read only once at least three are
        // present.
        waitFor(() -> rows.getCount() >= 3);

        // Row 0 is a message from the agency: green tag shown, grey tag gone. Row 1 is the user's
        // own message: grey tag shown and its text pinned to the right.
        View agency = rows.getView(0, null, messages.getListView());
        assertEquals("Welcome to the Mayday Healthcare staff app.", ((TextView) agency.findViewById(R.id.MessageRowTextLabel)).getText().toString());
        assertEquals("3 days ago", ((TextView) agency.findViewById(R.id.MessageRowDateLabel)).getText().toString());
        assertEquals(View.VISIBLE, agency.findViewById(R.id.GreenTag).getVisibility());
        assertEquals(View.GONE, agency.findViewById(R.id.GreyTag).getVisibility());
        View own = rows.getView(1, null, messages.getListView());
        assertEquals(View.VISIBLE, own.findViewById(R.id.GreyTag).getVisibility());
        RelativeLayout.LayoutParams ownLayout = (RelativeLayout.LayoutParams) own.findViewById(R.id.MessageRowTextLabel).getLayoutParams();
        // getRule gives 0 for a rule that is not set, so any non-zero value means
        // ALIGN_PARENT_RIGHT was applied to the label.
        assertTrue(ownLayout.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0);

        EditText input = messages.findViewById(R.id.MessagesEditText);
        int before = rows.getCount();
        // Input of only spaces is refused with the same toast as empty input, so the text is
        // trimmed before the emptiness check.
        input.setText("   ");
        messages.findViewById(R.id.MessagesSendButton).performClick();
        assertEquals("Please enter your message.", ShadowToast.getTextOfLatestToast());

        input.setText("Yes, I can do Friday – 8pm.");
        messages.findViewById(R.id.MessagesSendButton).performClick();
        // The field is cleared once the reply has gone out; only then is the row count compared,
        // expecting exactly one new row at index before.
        waitFor(() -> input.getText().length() == 0);
        assertEquals(before + 1, rows.getCount());
        View reply = rows.getView(before, null, messages.getListView());
        assertEquals("Yes, I can do Friday – 8pm.", ((TextView) reply.findViewById(R.id.MessageRowTextLabel)).getText().toString());
        assertEquals(View.VISIBLE, reply.findViewById(R.id.GreyTag).getVisibility());

        // The add button must bring up the soft keyboard, which the shadow InputMethodManager
        // records.
        messages.findViewById(R.id.MessagesAddButton).performClick();
        assertTrue(shadowOf((InputMethodManager) messages.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void payslipsLoadTheirAddressAndFollowHistory() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.HomePayslipsButton).performClick();
        // The activity is built from the intent HomeActivity started, so its title and first
        // address come from that intent's extras.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        WebViewActivity payslips = controller.get();
        WebView web = payslips.findViewById(R.id.WebView);
        View back = payslips.findViewById(R.id.BackButton);
        View forward = payslips.findViewById(R.id.ForwardButton);

        assertEquals("Payslips", ((TextView) payslips.findViewById(R.id.WebViewTitleLabel)).getText().toString());
        assertEquals("https://payslip.staffing.example/", shadowOf(web).getLastLoadedUrl());
        // Nothing has been visited yet, so back starts disabled.
        assertFalse(back.isEnabled());
        // The user follows a link on the page.
        shadowOf(web).pushEntryToHistory("https://payslip.staffing.example/");
        // Robolectric's WebView does not navigate or call its client by itself, so history entries
        // are pushed and onPageFinished is called by hand before the buttons are checked.
        shadowOf(web).pushEntryToHistory("https://payslip.staffing.example/2026-11");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://payslip.staffing.example/2026-11");
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        // Going back moves the shadow's history index to the first entry; after the finish
        // callback, back is disabled and forward enabled.
        back.performClick();
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://payslip.staffing.example/");
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        // Leaving the screen and coming back keeps the page that was shown.
        web.loadUrl("https://payslip.staffing.example/2026-10");
        // Two pause and resume cycles must not reload the first address: the last loaded URL stays
        // the one loaded by hand.
        controller.pause().resume().pause().resume();
        assertEquals("https://payslip.staffing.example/2026-10", shadowOf(web).getLastLoadedUrl());

        // With an "html" extra the screen loads the markup through loadDataWithBaseURL instead of
        // a URL, and with no title extra it shows "Web".
        Intent html = new Intent(home, WebViewActivity.class).putExtra("html", "<p>Payslip</p>");
        WebViewActivity shown = Robolectric.buildActivity(WebViewActivity.class, html).setup().get();
        assertEquals("<p>Payslip</p>", shadowOf((WebView) shown.findViewById(R.id.WebView)).getLastLoadDataWithBaseURL().data);
        assertEquals("Web", ((TextView) shown.findViewById(R.id.WebViewTitleLabel)).getText().toString());
    }

    @Test
    public void referAFriendNeedsEveryFieldAndSendsTheLocationIndex() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.HomeReferAFriendButton).performClick();
        ReferAFriendActivity refer = next(home, ReferAFriendActivity.class);
        ((EditText) refer.findViewById(R.id.ReferAFriendFirstName)).setText("Lena");
        ((EditText) refer.findViewById(R.id.ReferAFriendLastName)).setText("Moss");
        ((EditText) refer.findViewById(R.id.ReferAFriendSpeciality)).setText("Midwife");
        ((EditText) refer.findViewById(R.id.ReferAFriendContactNumber)).setText("07700 900123");

        // Four fields are filled and location is left empty, so sending is refused.
        refer.findViewById(R.id.ReferAFriendSendButton).performClick();
        assertEquals("Please fill in all fields.", ShadowToast.getTextOfLatestToast());

        refer.findViewById(R.id.ReferAFriendLocation).performClick();
        // clickOnItem(3) picks the fourth entry of the location list; its label fills the field,
        // while the form sends the index 3, as the logged line shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("South East Coast", ((EditText) refer.findViewById(R.id.ReferAFriendLocation)).getText().toString());
        refer.findViewById(R.id.ReferAFriendSendButton).performClick();
        // The screen finishes only after the service has answered, so its finishing is polled
        // before the toast and log are read.
        waitFor(refer::isFinishing);

        assertEquals("Form sent successfully", ShadowToast.getTextOfLatestToast());
        // The service logs referrals as first and last name, location index, speciality and
        // contact number, in that order.
        assertTrue(standInLog().contains("Referral from " + EMAIL + ": Lena Moss, location 3, Midwife, 07700 900123"));
    }

    @Test
    public void settingsSwitchBlocksNotificationsAndShowsTheStoredState() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.HomeSettingsButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Switch push = settings.findViewById(R.id.SettingsPushNotificationsSwitch);
        // Notifications start allowed, so the switch is on.
        assertTrue(push.isChecked());

        // Switching off stores blockNotifications as TRUE on the current Parse installation.
        push.performClick();
        assertEquals(Boolean.TRUE, ParseInstallation.getCurrentInstallation().get("blockNotifications"));
        // A new SettingsActivity built from the same intent reads the stored state back and shows
        // the switch off.
        Switch reopened = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get().findViewById(R.id.SettingsPushNotificationsSwitch);
        assertFalse(reopened.isChecked());

        reopened.performClick();
        // Switching back on removes the key, so it reads null, not FALSE.
        assertNull(ParseInstallation.getCurrentInstallation().get("blockNotifications"));
    }
}
