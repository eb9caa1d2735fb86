/*
 * Lets the user pick one availability option for the date passed in the intent's "date" extra, and
 * stores that choice in the app user's unsynced availability map. The ten option buttons share one
 * click handler, which keeps just one of them selected and records its label as selectedOption.
 * onResume highlights any button whose label matches the user's saved status for that date,
 * ignoring case. done writes the choice under a yyyy-MM-dd key, saves the user and closes the
 * screen; with no new choice it closes without saving.
 */
package com.telterio.maydayhealthcare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telterio.maydayhealthcare.MyApplication;
import com.telterio.maydayhealthcare.R;
import com.telterio.maydayhealthcare.util.UserInterfaceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SelectAvailabilityActivity extends BaseActivity implements View.OnClickListener {

    private Date selectedDate;
    private String selectedOption;
    private SimpleDateFormat dayMonthYearFormatter = UserInterfaceUtils.getSimpleDateFormat("yyyy-MM-dd");
    /**
     * Shared by all instances; the label text of each of these buttons is also the value stored as
     * availability.
     */
    private static List<Integer> buttons = new ArrayList<Integer>();

    static {
        buttons.add(R.id.SelectAvailabilityAny);
        buttons.add(R.id.SelectAvailabilityEarly);
        buttons.add(R.id.SelectAvailabilityEarlyOrLate);
        buttons.add(R.id.SelectAvailabilityEarlyOrNight);
        buttons.add(R.id.SelectAvailabilityLate);
        buttons.add(R.id.SelectAvailabilityLateOrNight);
        buttons.add(R.id.SelectAvailabilityLongDay);
        buttons.add(R.id.SelectAvailabilityNight);
        buttons.add(R.id.SelectAvailabilityNone);
        buttons.add(R.id.SelectAvailabilityTwilight);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_availability);

        for (Integer buttonId : buttons) {
            findViewById(buttonId).setOnClickListener(this);
        }

        findViewById(R.id.SelectAvailabilityDone).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                done();
            }
        });

    }

    @Override
    public void onResume() {

        super.onResume();

        // The intent must carry a Date under "date"; getExtras() is read here with no null check.
        selectedDate = (Date) getIntent().getExtras().get("date");
        String status = MyApplication.user.getAvailabilityForDate(selectedDate);
        if (status != null) {
            for (Integer buttonId : buttons) {
                Button b = (Button) this.findViewById(buttonId);
                // Matching is by button text, so a saved value that equals no label highlights
                // nothing.
                if (status.equalsIgnoreCase(b.getText().toString())) {
                    b.setSelected(true);
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after this and reads the new date from getIntent(). The choice shown for
        // the previous date is dropped first.
        setIntent(intent);
        selectedOption = null;
        for (Integer buttonId : buttons) {
            findViewById(buttonId).setSelected(false);
        }
    }

    public void done() {
        // Tapping Done without picking an option leaves the stored availability unchanged.
        if (selectedOption != null) {
            if (MyApplication.user.getUnsyncedAvailability() == null) {
                MyApplication.user.setUnsyncedAvailability(new HashMap<String, String>());
            }
            // Keyed by the day's yyyy-MM-dd text, so a second choice for the same date replaces
            // the first.
            MyApplication.user.getUnsyncedAvailability().put(dayMonthYearFormatter.format(selectedDate), selectedOption);
            MyApplication.saveUser(SelectAvailabilityActivity.this);
        }
        SelectAvailabilityActivity.this.finish();
    }

    @Override
    public void onClick(View v) {
        // Every option is cleared first, so only the tapped one stays selected.
        for (Integer buttonId : buttons) {
            findViewById(buttonId).setSelected(false);
        }
        v.setSelected(true);
        this.selectedOption = ((Button) v).getText().toString();
    }
}
