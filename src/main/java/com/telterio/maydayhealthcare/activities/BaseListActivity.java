/*
 * Base for list screens: on creation it calls MyApplication.checkApplicationState, and it keeps at
 * most one progress dialog open at a time.
 */
package com.telterio.maydayhealthcare.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.telterio.maydayhealthcare.MyApplication;

/**
 * BaseActivity's counterpart for list screens.
 */
public class BaseListActivity extends ListActivity {

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.checkApplicationState(getApplication());
	}

	public void showProgress(String message) {
		// Dismisses any earlier dialog first, so its reference is never overwritten while that
		// dialog still shows.
		hideProgress();
		progressDialog = ProgressDialog.show(this, null, message, true);
	}

	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
