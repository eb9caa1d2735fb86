package com.telterio.maydayhealthcare.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.telterio.maydayhealthcare.MyApplication;

/**
 * Base of the app's screens: restores a saved user on creation and shows a progress dialog while
 * a request runs.
 */
public class BaseActivity extends Activity {

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.checkApplicationState(getApplication());
	}

	public void showProgress(String message) {
		hideProgress();
		progressDialog = ProgressDialog.show(this, null, message, true);
	}

	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public int convertPixtoDip(int pixels) {
		return (int) (pixels / getResources().getDisplayMetrics().density);
	}
}
