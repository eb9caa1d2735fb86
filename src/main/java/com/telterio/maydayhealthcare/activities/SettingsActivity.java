/*
 * Shows one switch for push notifications, backed by a stored blockNotifications flag that is read
 * and written through UserInterfaceUtils. Turning the switch on removes the flag and turning it
 * off sets it true. onResume sets the switch from the flag each time the screen shows.
 */
package com.telterio.maydayhealthcare.activities;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.telterio.maydayhealthcare.R;
import com.telterio.maydayhealthcare.util.UserInterfaceUtils;

public class SettingsActivity extends BaseActivity {

	private Switch toggleSwitch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		toggleSwitch = (Switch) findViewById(R.id.SettingsPushNotificationsSwitch);
		toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					UserInterfaceUtils.removeParseObject("blockNotifications");
				}else{
					UserInterfaceUtils.setParseBoolean(true, "blockNotifications");
				}
			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Update push notifications toggle view to reflect state
		Object blockNotifications = UserInterfaceUtils.getParseObject("blockNotifications");
		// A missing flag or a false one counts as notifications on; if setChecked changes the
		// switch, the listener fires and writes the same state back.
		if(blockNotifications != null && (Boolean) blockNotifications){
			toggleSwitch.setChecked(false);
		}else{
			toggleSwitch.setChecked(true);
		}
		
	}

}
