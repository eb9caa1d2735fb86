/*
 * Collects an employee number, date of birth and a twice-typed email, checks them on the device,
 * and sends them to the registration web service on a worker thread. The date picker fills two
 * forms of the chosen date: selectedDate, without slashes, is what send passes to registerUser,
 * while the dob field shows the slashed form. send hands the JSON reply back to completeSend on
 * the UI thread. completeSend turns the responseCode into a toast and closes the screen only on
 * code "1".
 */
package com.telterio.maydayhealthcare.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.telterio.maydayhealthcare.R;
import com.telterio.maydayhealthcare.util.UserInterfaceUtils;
import com.telterio.maydayhealthcare.webservices.WebService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	private EditText empNo;
	private EditText email;
	private EditText email2;
	private EditText dob;
	/**
	 * Set only by the picker; it stays null until a date is chosen, which send treats as a missing
	 * field.
	 */
	private String selectedDate;
	/**
	 * Filled on the first completeSend and shared by every instance; the keys are responseCode
	 * values from the registration reply.
	 */
	static Map<String, String> ERROR_MAP;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		empNo = (EditText) this.findViewById(R.id.RegisterEmpNo);
		email = (EditText) this.findViewById( R.id.RegisterEmail);
		email2 = (EditText) this.findViewById(R.id.RegisterEmail2);
		dob = (EditText) this.findViewById(R.id.RegisterDob);
		
		this.findViewById(R.id.RegisterSendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		
		// No input type keeps the soft keyboard from showing, so the date can only be set through
		// the picker.
		dob.setInputType(InputType.TYPE_NULL);
		// The picker opens on a click and also when the field gains focus, so it can appear either
		// way.
		dob.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptions();
			}
		});

		this.findViewById(R.id.RegisterHelpButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				help();
			}
		});
		
		dob.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					showOptions();
				}
			}
		});

	}

	private void help(){
		
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@staffapp.example"});  
		intent.putExtra(Intent.EXTRA_SUBJECT, "Staff App Help");

		// The mail app is started only when some activity can handle the intent; otherwise the tap
		// does nothing instead of failing with ActivityNotFoundException.
		if (intent.resolveActivity(getPackageManager()) != null) {
		    startActivity(intent);
		}
		
	}
	
	private void showOptions() {

		// The picker starts at the date this calendar holds; the monthOfYear it reports back is
		// zero-based, as Calendar.MONTH is.
		final Calendar calendar = UserInterfaceUtils.getCalendar();
		Dialog dialog = new DatePickerDialog(this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view,
									int year, int monthOfYear,
									int dayOfMonth) {
								selectedDate = getDateString(dayOfMonth, monthOfYear, year, false);
								dob.setText(getDateString(dayOfMonth, monthOfYear, year, true));
							}
						}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DATE));
        dialog.show();
	}

	/**
	 * Builds the date text from the calendar for the picked day; if selectedCal holds 5 March
	 * 1990, the result is "050390" without slashes and "05/03/90" with them, since yy keeps the
	 * last two digits of the year.
	 */
	private String getDateString(final int dayOfMonth, final int monthOfYear, final int year, boolean includeSlashes){
		Calendar selectedCal = UserInterfaceUtils.getCalendar(dayOfMonth, monthOfYear, year);
		SimpleDateFormat dateFormat = UserInterfaceUtils.getSimpleDateFormat(includeSlashes ? "dd/MM/yy" : "ddMMyy");
	    return dateFormat.format(selectedCal.getTime());
	}
	
	private void send(){
		// The second email is not checked for empty here; an empty one fails the match below,
		// because this line already rejects an empty first email.
		if(empNo.getText().length() == 0 || selectedDate == null || email.getText().length() == 0){
			UserInterfaceUtils.showToastMessage(this, "Please fill in all fields.");
			return;
		}
		if(!email.getText().toString().equals(email2.getText().toString())){
			UserInterfaceUtils.showToastMessage(this, "Error: The email addresses don't match");
			return;
		}
		showProgress("Sending...");
		// registerUser runs on a worker thread so the screen stays responsive; completeSend is
		// posted back because it hides the progress and shows toasts.
		new Thread(new Runnable() {
			public void run() {
				final JSONObject results = WebService.getInstance().registerUser(RegisterActivity.this,
						empNo.getText().toString(), selectedDate, email.getText().toString());
				RegisterActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						completeSend(results);
					}
				});
			}
		}).start();
	}

	private void completeSend(JSONObject results){

		if(ERROR_MAP == null){
			ERROR_MAP = new HashMap<String, String>();
			ERROR_MAP.put("0", "Connection error, please try again");
			ERROR_MAP.put("1", "Sign up successful, please check your email for your new password");
			ERROR_MAP.put("2", "Your employee number and date of birth do not match");
			ERROR_MAP.put("3", "We couldn't find that employee number");
			ERROR_MAP.put("4", "Your account is inactive");
			ERROR_MAP.put("5", "Your account has already been setup");
		}
		
		// Progress is hidden before any branch, so every outcome, including a null reply, clears
		// it.
		hideProgress();
		if(results != null){
			
			// A responseCode that is missing or not in the map gets no entry, so it falls through
			// to the unknown-error message.
			String responseCode = results.optString("responseCode");
			
			// Only code "1" counts as success and closes the screen; "0" and every other code keep
			// it open for another try.
			if("1".equals(responseCode)){
				UserInterfaceUtils.showToastMessage(this, ERROR_MAP.get(responseCode));
				this.finish();
			}else{
				String error = ERROR_MAP.get(responseCode);
				if(error == null) error = "Unknown error, please try again";
				UserInterfaceUtils.showToastMessage(this, "Error: " + error);
			}
			
		}else{
			// A null reply gets the same text as code "0".
			UserInterfaceUtils.showToastMessage(this, "Error: " + "Connection error, please try again");
		}
		
	}
	
}
