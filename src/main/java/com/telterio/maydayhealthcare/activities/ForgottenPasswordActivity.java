/*
 * Sends a password-reset request for the typed email address. A worker thread makes the
 * web-service call, and the JSON reply is handled back on the UI thread. Reply code "1" shows the
 * success text and closes the screen. Any other code shows an error toast and leaves the screen
 * open, and a null reply is reported as a connection error.
 */
package com.telterio.maydayhealthcare.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.telterio.maydayhealthcare.R;
import com.telterio.maydayhealthcare.util.UserInterfaceUtils;
import com.telterio.maydayhealthcare.webservices.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgottenPasswordActivity extends BaseActivity
{
    /**
     * Maps server responseCode strings to user-facing text. It is filled on the first completeSend
     * call and then shared by every instance.
     */
    static Map<String, String> ERROR_MAP;

    private EditText email;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password);
        email = (EditText) findViewById(R.id.ForgottenPasswordEmail);

        findViewById(R.id.ForgottenPasswordSendButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                send();
            }
        });
    }

    private void send()
    {
        showProgress("Sending...");

        // MAKE LIVE SERVICE CALL
        new Thread(new Runnable()
        {
            public void run()
            {
                // Runs on the worker thread so the network call does not block the screen. The
                // email text is read at the moment the thread runs.
                final JSONObject results = WebService.getInstance().forgottenPassword(ForgottenPasswordActivity.this, email.getText().toString());

                // Handling the reply touches views and the progress indicator, so it is posted
                // back to the UI thread.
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

    private void completeSend(JSONObject results)
    {
        if (ERROR_MAP == null)
        {
            ERROR_MAP = new HashMap<String, String>();
            ERROR_MAP.put("0", "Connection error, please try again");
            ERROR_MAP.put("1", "Password reset successful, please check your email for instructions on how to setup a new password");
            ERROR_MAP.put("2", "Couldn't find that email address, have you signed up to use the app?");
        }

        hideProgress();

        if (results != null)
        {
            // A missing key yields a code with no map entry, so it falls through to the
            // unknown-error text.
            String responseCode = results.optString("responseCode");

            // Only "1" counts as success. For example, "2" shows "Error: Couldn't find that email
            // address..." and "7" shows "Error: Unknown error, please try again".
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
