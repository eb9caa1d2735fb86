/*
 * Shows a chat-style message thread with an input field. onResume fills the list from the messages
 * cached on MyApplication.user, then refreshes them on a worker thread. Sending works the same
 * way: the typed text is posted through the web service and the updated list comes back. Both
 * paths end on the UI thread by storing the list on the user, rebuilding the adapter from it,
 * saving the user and scrolling to the last row. MessageAdapter draws each row as a bubble:
 * left-aligned with the green tag for messages not from the user, and right-aligned with the grey
 * tag for the user's own.
 */
package com.telterio.maydayhealthcare.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telterio.maydayhealthcare.MyApplication;
import com.telterio.maydayhealthcare.R;
import com.telterio.maydayhealthcare.model.Message;
import com.telterio.maydayhealthcare.util.UserInterfaceUtils;
import com.telterio.maydayhealthcare.webservices.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MessagesActivity extends BaseListActivity implements TextView.OnEditorActionListener
{
    private MessageAdapter adapter;
    private EditText inputText;
    /**
     * This formatter is shared by all rows and used only for messages that have a date. Rows
     * without a date show the message's ago text instead.
     */
    private SimpleDateFormat dateFormatter = UserInterfaceUtils.getSimpleDateFormat("dd MMM yyyy hh:mm");

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        // The adapter starts empty and is refilled by setupMessages from the user's cached list.
        adapter = new MessageAdapter(this, R.layout.message_row, new ArrayList<Message>());
        setListAdapter(adapter);
        inputText = (EditText) findViewById(R.id.MessagesEditText);
        // Lets the keyboard's enter action send the message, through onEditorAction.
        inputText.setOnEditorActionListener(this);

        findViewById(R.id.MessagesSendButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
               send();
            }
        });

        findViewById(R.id.MessagesAddButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
               compose();
            }
        });
    }

    private void compose()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Only raises the keyboard for the existing input field. Nothing is added to the list.
        inputMethodManager.showSoftInput(inputText, 0);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        adapter.clear();

        // Cached messages appear immediately, and loadMessages replaces them when the server
        // answers.
        setupMessages();
        loadMessages();
    }

    private void loadMessages()
    {
        // MAKE LIVE SERVICE CALL
        new Thread(new Runnable()
        {
            public void run()
            {
                final List<Message> messages = WebService.getInstance().getMessages(MessagesActivity.this);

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
        // A null result keeps the cached list and any typed text. A non-null one also clears the
        // input field.
        if (messages != null)
        {
            inputText.setText("");
            if (MyApplication.user != null)
            {
                MyApplication.user.setMessages(messages);
                setupMessages();
                MyApplication.saveUser(this);
            }
        }
    }

    private void setupMessages()
    {
        // Clearing first makes repeated calls replace rows rather than append duplicates.
        adapter.clear();

        if (MyApplication.user.getMessages() != null)
        {
            for (Message message : MyApplication.user.getMessages())
            {
                adapter.add(message);
            }

            adapter.notifyDataSetChanged();
        }

        // Called even when the list is empty, because the scroll step checks the row count itself.
        scrollMyListViewToBottom();
    }

    private class MessageAdapter extends ArrayAdapter<Message>
    {
        /**
         * This is the same list the ArrayAdapter was built with, so the adapter's add and clear
         * calls change it and position matches getCount.
         */
        private List<Message> items;

        public MessageAdapter(Context context, int textViewResourceId, List<Message> items)
        {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row may be passed in. Background, gravity, colour, margins, alignment
            // rules, tag visibility and date text are all set in both branches below, so nothing
            // carries over from the message the row last showed.
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.message_row, null);
            }

            Message message = items.get(position);

            TextView textLabel = (TextView) v.findViewById(R.id.MessageRowTextLabel);
            TextView dateLabel = (TextView) v.findViewById(R.id.MessageRowDateLabel);

            textLabel.setText(message.getText());
            if (message.getDate() != null)
            {
                dateLabel.setText(dateFormatter.format(message.getDate()));
            }
            else
            {
                dateLabel.setText(message.getAgo());
            }

            // 20dp in pixels, for example 40 at density 2.0. The bubble's far-side margin is
            // double that, 80 pixels there.
            int margin = (int) dipToPixels(MessagesActivity.this, 20);
            // The opposite alignment rule is reset to 0 before the new one is added, because a
            // recycled row may still carry it.
            if (!message.isMessageFromUser())
            {
                textLabel.setBackgroundResource(R.drawable.rounded_message);
                textLabel.setGravity(Gravity.LEFT);
                textLabel.setTextColor(Color.WHITE);

                ((RelativeLayout.LayoutParams) textLabel.getLayoutParams()).setMargins(margin, margin, margin * 2, margin);
                ((RelativeLayout.LayoutParams) textLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams) textLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                v.findViewById(R.id.GreenTag).setVisibility(View.VISIBLE);
                v.findViewById(R.id.GreyTag).setVisibility(View.GONE);
            }
            else
            {
                textLabel.setBackgroundResource(R.drawable.rounded_message_alt);
                textLabel.setGravity(Gravity.RIGHT);
                textLabel.setTextColor(Color.BLACK);

                ((RelativeLayout.LayoutParams) textLabel.getLayoutParams()).setMargins(margin * 2, margin, margin, margin);
                ((RelativeLayout.LayoutParams) textLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                ((RelativeLayout.LayoutParams) textLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                v.findViewById(R.id.GreenTag).setVisibility(View.GONE);
                v.findViewById(R.id.GreyTag).setVisibility(View.VISIBLE);
            }
            // Vertical padding is half the margin, for example 40 pixels at the sides and 20 at
            // top and bottom at density 2.0.
            textLabel.setPadding(margin, margin / 2, margin, margin / 2);

            return v;
        }
    }

    public static float dipToPixels(Context context, float dipValue)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension scales the dip value by the display density in the metrics.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    private void send()
    {
        // Blank input only shows a prompt; no progress indicator or thread starts.
        if (UserInterfaceUtils.isBlank(inputText.getText().toString()))
        {
            UserInterfaceUtils.showToastMessage(this, "Please enter your message.");
        }
        else
        {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);

            showProgress("Sending");

            new Thread(new Runnable()
            {
                public void run()
                {
                    sendInBackground();
                }
            }).start();
        }
    }

    private void sendInBackground()
    {
        // The input text is read here on the worker thread. The field is cleared only after a
        // non-null reply, so the text stays for a retry after a failure.
        final List<Message> messages = WebService.getInstance().sendMessage(this, inputText.getText().toString());

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                completeSend(messages);
            }
        });
    }

    private void completeSend(List<Message> messages)
    {
        hideProgress();

        if (messages != null)
        {
            inputText.setText("");
            if (MyApplication.user != null)
            {
                MyApplication.user.setMessages(messages);
                setupMessages();
                MyApplication.saveUser(this);
            }
        }
        else
        {
            UserInterfaceUtils.showToastMessage(this, "Error sending, please try again.");
        }
    }

    private void scrollMyListViewToBottom()
    {
        getListView().post(new Runnable()
        {
            @Override
            public void run()
            {
                // Posted so it runs after the list view handles the new rows. The selection moves
                // only when there are at least two rows.
                if (adapter.getCount() > 1)
                {
                    getListView().setSelection(adapter.getCount() - 1);
                }
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
    {
        // Only an IME_NULL action on key-down sends, so the matching key-up does not send a second
        // time. Returning true consumes every editor action, including those that do not send.
        if ((actionId == EditorInfo.IME_NULL) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN))
        {
            send();
        }

        return true;
    }
}
