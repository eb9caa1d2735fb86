/*
 * Collects a referral through five fields. The location is picked from a fixed list in a dialog
 * rather than typed. Send checks that every field is non-blank, then submits the names, the index
 * of the chosen location, the speciality and the phone number on a worker thread. The JSON reply
 * is handled on the UI thread: code "1" shows success and closes the screen, other codes show a
 * mapped or generic error, and a null reply is shown as a connection error.
 */
package com.telterio.maydayhealthcare.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.telterio.maydayhealthcare.R;
import com.telterio.maydayhealthcare.util.UserInterfaceUtils;
import com.telterio.maydayhealthcare.webservices.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReferAFriendActivity extends BaseActivity
{
    /**
     * Maps codes to messages. It is created on the first completeSend and shared by every
     * instance.
     */
    static Map<String, String> ERROR_MAP;

    /**
     * Order matters, because the server receives the position in this array rather than the text.
     * For example, choosing "Wales" sends 10.
     */
    private static final String[] LOCATIONS = {"London", "South West", "South Central", "South East Coast", "East of England", "East Midlands", "West Midlands", "North West",
                                               "Yorkshire & Humber", "North East", "Wales", "Scotland", "Northern Ireland", "Willing to relocate to any location", "Other"};

    private EditText firstName;
    private EditText lastName;
    private EditText location;
    private EditText speciality;
    private EditText contactNumber;
    /**
     * Set only by the dialog, together with the location text, and read when the form is sent.
     */
    private int selectedLocation;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer_a_friend);

        firstName = (EditText) findViewById(R.id.ReferAFriendFirstName);
        lastName = (EditText) findViewById(R.id.ReferAFriendLastName);
        location = (EditText) findViewById(R.id.ReferAFriendLocation);
        speciality = (EditText) findViewById(R.id.ReferAFriendSpeciality);
        contactNumber = (EditText) findViewById(R.id.ReferAFriendContactNumber);

        findViewById(R.id.ReferAFriendSendButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                send();
            }
        });

        // TYPE_NULL suppresses the soft keyboard, so the field acts as a picker. Both click and
        // focus open the dialog, because a tap that only gives an unfocused field focus does not
        // fire its click listener.
        location.setInputType(InputType.TYPE_NULL);
        location.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showOptions();
            }
        });

        location.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean isFocused)
            {
                if (isFocused)
                {
                    showOptions();
                }
            }
        });
    }

    private void showOptions()
    {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Location:");

        // Picking a row calls the adapter listener below, and the dialog then closes.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, LOCATIONS);

        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Stores both the index and the visible text, keeping the value that is sent in
                // step with what the user sees.
                selectedLocation = which;
                location.setText(LOCATIONS[which]);
            }
        });

        builderSingle.show();
    }

    private void send()
    {
        // The check stops at the first blank field, and one toast covers all five fields.
        if (isBlank(firstName) || isBlank(lastName) || isBlank(location) || isBlank(speciality) || isBlank(contactNumber))
        {
            UserInterfaceUtils.showToastMessage(ReferAFriendActivity.this, "Please fill in all fields.");
        }
        else
        {
            showProgress("Sending...");

            // MAKE LIVE SERVICE CALL
            new Thread(new Runnable()
            {
                public void run()
                {
                    // The field texts and selectedLocation are read on the worker thread at the
                    // moment it runs.
                    final JSONObject results = WebService.getInstance().referAFriend(ReferAFriendActivity.this, firstName.getText().toString(), lastName.getText().toString(),
                                                                                     selectedLocation, speciality.getText().toString(), contactNumber.getText().toString());

                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            completeSend(results);
                        }
                    });
                }
            }).start();
        }
    }

    private boolean isBlank(EditText editText)
    {
        return UserInterfaceUtils.isBlank(editText.getText().toString());
    }

    private void completeSend(JSONObject results)
    {
        // Built lazily on the UI thread when the first reply is handled.
        if (ERROR_MAP == null)
        {
            ERROR_MAP = new HashMap<String, String>();
            ERROR_MAP.put("0", "Connection error, please try again");
            ERROR_MAP.put("1", "Form sent successfully");
            ERROR_MAP.put("2", "Incorrect password");
            ERROR_MAP.put("3", "Incorrect username");
            ERROR_MAP.put("4", "Your account is inactive");
        }

        hideProgress();

        if (results != null)
        {
            // A missing key yields a code with no map entry, so it is shown as the unknown error.
            String responseCode = results.optString("responseCode");

            // Only "1" closes the form. For example, "4" shows "Error: Your account is inactive"
            // and leaves the fields filled for another try.
            if ("1".equals(responseCode))
            {
                UserInterfaceUtils.showToastMessage(this, ERROR_MAP.get(responseCode));
                finish();
            }
            else
            {
                String error = ERROR_MAP.get(responseCode);
                if (error == null)
                {
                    error = "Unknown error, please try again";
                }

                UserInterfaceUtils.showToastMessage(this, "Error: " + error);
            }
        }
        else
        {
            UserInterfaceUtils.showToastMessage(this, "Error: Connection error, please try again");
        }
    }

}
