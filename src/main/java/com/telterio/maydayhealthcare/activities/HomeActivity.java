/*
 * Shows the home screen for the logged-in user. Six buttons each carry a HomeButtons tag and share
 * one click handler, which routes on the tag to settings, calendar, messages, payslips, referral
 * or logout. Each onResume first fills the greeting and unread count from the cached
 * MyApplication.user, then fetches messages on a worker thread. When they arrive on the UI thread,
 * they replace the user's messages, the labels are redrawn and the user is saved.
 */
package com.telterio.maydayhealthcare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telterio.maydayhealthcare.LoginActivity;
import com.telterio.maydayhealthcare.MyApplication;
import com.telterio.maydayhealthcare.R;
import com.telterio.maydayhealthcare.model.Message;
import com.telterio.maydayhealthcare.webservices.WebService;

import java.util.List;

public class HomeActivity extends BaseActivity implements View.OnClickListener
{
    private TextView welcomeLabel;
    private TextView messagesLabel;
    private TextView messagesCountLabel;

    /**
     * These values are set as view tags in onCreate. onClick compares tags by identity, which
     * works because each enum constant is a single instance.
     */
    private enum HomeButtons { SETTINGS, CALENDAR, MESSAGES, PAYSLIPS, REFER_A_FRIEND, LOGOUT}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Each button needs its tag before clicks can be routed. A listener on an untagged view
        // would match no branch in onClick and do nothing.
        findViewById(R.id.HomeSettingsButton).setTag(HomeButtons.SETTINGS);
        findViewById(R.id.HomeAvailabilityButton).setTag(HomeButtons.CALENDAR);
        findViewById(R.id.HomeMessagesButton).setTag(HomeButtons.MESSAGES);
        findViewById(R.id.HomePayslipsButton).setTag(HomeButtons.PAYSLIPS);
        findViewById(R.id.HomeReferAFriendButton).setTag(HomeButtons.REFER_A_FRIEND);
        findViewById(R.id.HomeLogoutButton).setTag(HomeButtons.LOGOUT);

        findViewById(R.id.HomeSettingsButton).setOnClickListener(this);
        findViewById(R.id.HomeAvailabilityButton).setOnClickListener(this);
        findViewById(R.id.HomeMessagesButton).setOnClickListener(this);
        findViewById(R.id.HomePayslipsButton).setOnClickListener(this);
        findViewById(R.id.HomeReferAFriendButton).setOnClickListener(this);
        findViewById(R.id.HomeLogoutButton).setOnClickListener(this);

        welcomeLabel = (TextView) findViewById(R.id.HomeWelcomeLabel);
        messagesLabel = (TextView) findViewById(R.id.HomeMessagesLabel);
        messagesCountLabel = (TextView) findViewById(R.id.HomeMessagesCountLabel);
        // The messages label is a second way into the messages screen. It uses its own listener
        // rather than a tag.
        messagesLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showMessages();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Cached data is shown at once, so the labels are filled while loadMessages waits on the
        // network.
        setupMessages();
        loadMessages();
    }

    private void setupMessages()
    {
        // With no user, the labels keep whatever text the layout gives them.
        if (MyApplication.user != null)
        {
            welcomeLabel.setText("Hi " + MyApplication.user.getName());
            // Both labels read the same count. For example, 3 unread gives "You have 3\nnew
            // messages!" and "3".
            messagesLabel.setText("You have " + MyApplication.user.getUnreadMessagesCount() + "\nnew messages!");

            messagesCountLabel.setText("" + MyApplication.user.getUnreadMessagesCount());
        }
    }

    private void loadMessages()
    {
        // MAKE LIVE SERVICE CALL
        new Thread(new Runnable()
        {
            public void run()
            {
                // Runs on the worker thread. The list is posted back because views may only be
                // changed on the UI thread.
                final List<Message> messages = WebService.getInstance().getMessages(HomeActivity.this);

                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        completeLoadMessages(messages);
                    }
                });
            }
        }).start();
    }

    private void completeLoadMessages(List<Message> messages)
    {
        // A null list or a missing user leaves the cached messages and labels unchanged.
        if (messages != null && MyApplication.user != null)
        {
            MyApplication.user.setMessages(messages);
            // The labels are redrawn from the updated user, and the user is then saved with the
            // new list.
            setupMessages();
            MyApplication.saveUser(this);
        }
    }

    private void showSettings()
    {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void showCalendar()
    {
        startActivity(new Intent(this, CalendarActivity.class));
    }

    private void showMessages()
    {
        startActivity(new Intent(this, MessagesActivity.class));
    }

    private void showPaySlips()
    {
        // WebViewActivity receives the page address and screen title through the "url" and "title"
        // extras.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "https://payslip.staffing.example/");
        intent.putExtra("title", "Payslips");
        startActivity(intent);
    }

    private void showReferAFriend()
    {
        startActivity(new Intent(this, ReferAFriendActivity.class));
    }

    private void logout()
    {
        // The session is cleared before the login screen starts. finish() removes this screen from
        // the back stack, so Back does not return to it.
        MyApplication.logoutUser(this);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onClick(View view)
    {
        if (view.getTag() == HomeButtons.SETTINGS)
        {
            showSettings();
        }
        else if (view.getTag() == HomeButtons.CALENDAR)
        {
            showCalendar();
        }
        else if (view.getTag() == HomeButtons.MESSAGES)
        {
            showMessages();
        }
        else if (view.getTag() == HomeButtons.PAYSLIPS)
        {
            showPaySlips();
        }
        else if (view.getTag() == HomeButtons.REFER_A_FRIEND)
        {
            showReferAFriend();
        }
        else if (view.getTag() == HomeButtons.LOGOUT)
        {
            logout();
        }
    }
}
