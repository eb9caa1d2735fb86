/*
 * Shows the login screen and, once per app process, a splash view that a timer hides after three
 * seconds. The login button, or the enter key in the password field, sends the credentials through
 * WebService on a background thread. The JSON reply comes back to completeLogin on the UI thread,
 * which either builds a User, saves it through MyApplication.loginUser and opens HomeActivity, or
 * shows a toast for the response code. A layout listener hides the footer while the keyboard
 * appears to be open, and onResume skips straight to HomeActivity if a user is already held.
 */
package com.telterio.maydayhealthcare;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telterio.maydayhealthcare.activities.BaseActivity;
import com.telterio.maydayhealthcare.activities.ForgottenPasswordActivity;
import com.telterio.maydayhealthcare.activities.HomeActivity;
import com.telterio.maydayhealthcare.activities.RegisterActivity;
import com.telterio.maydayhealthcare.model.User;
import com.telterio.maydayhealthcare.util.UserInterfaceUtils;
import com.telterio.maydayhealthcare.webservices.WebService;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements TextView.OnEditorActionListener {

	private TextView username;
	private TextView password;
	/**
	 * Static, so the splash appears only once per process, even when this activity is recreated or
	 * reopened.
	 */
	private static boolean SHOWN_SPLASH = false;
	
	/**
	 * Built lazily on the first completeLogin call and keyed by the server's responseCode string.
	 */
	static Map<String, String> ERROR_MAP;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		
		username = (TextView)findViewById(R.id.LoginEmail);
		
		password = (TextView)findViewById(R.id.LoginPassword);
		// Only the password field gets this listener, so the enter key submits only from there.
		password.setOnEditorActionListener(this);
		
		findViewById(R.id.LoginLoginButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}			
		});
		
		findViewById(R.id.LoginForgottenPasswordButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				forgottenPassword();
			}			
		});
		
		findViewById(R.id.LoginRegisterButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				register();
			}			
		});
		
		if (!SHOWN_SPLASH)
		{
			findViewById(R.id.LoginSplashView).setVisibility(View.VISIBLE);
			
			Timer t = new Timer();
			// The TimerTask runs on the timer's own thread, which is why hideSplash goes through
			// runOnUiThread.
			t.schedule(new TimerTask() {
	
				@Override
				public void run() {
					hideSplash();					
				}
				
			}  , 3000L);
			
			SHOWN_SPLASH = true;
		}
		
		final RelativeLayout masterView = (RelativeLayout)findViewById(R.id.MainLayout);
		// Runs on every layout pass, so the footer follows the keyboard as it opens and closes.
		masterView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () {

			@Override
			public void onGlobalLayout() {
				
				Rect r = new Rect();
				masterView.getWindowVisibleDisplayFrame(r);
				
				int statusBarHeight = 0;
			    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			    if (resourceId > 0) {
			        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			    }

				// The visible layout shrinks when the keyboard opens. For example, a root of 1920
				// px, a layout of 1000 px and a 75 px status bar give 995 px, which is converted
				// by convertPixtoDip before being compared with 200.
				int heightDiff = masterView.getRootView().getHeight() - masterView.getHeight() + statusBarHeight;
				
	            //IT IS A GUESS THAT 200 IS THE KEYBOARD HEIGHT
				if (convertPixtoDip(heightDiff)>200)
	            {
	                findViewById(R.id.FooterView).setVisibility(View.GONE); 
	            }
	            else
	            {
	            	findViewById(R.id.FooterView).setVisibility(View.VISIBLE);
	            }
			}
			
		});
	}
	
	private void hideSplash()
	{	
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.LoginSplashView).setVisibility(View.GONE);				
			}
			
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// A user restored or already logged in bypasses this screen, and finish keeps back
		// navigation from returning here.
		if (MyApplication.user != null)
		{
			startActivity(new Intent(this, HomeActivity.class));
			finish();
		}
	}
	
	/**
	 * The network call must stay off the UI thread, and its result is posted back because
	 * completeLogin touches views.
	 */
	private void login()
	{				
		showProgress("Loading ...");
		
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				final JSONObject loginResponse = WebService.getInstance().loginUser(LoginActivity.this, username.getText().toString(), password.getText().toString());
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						completeLogin(loginResponse);						
					}
				});
				
			}
			
		});
		
		t.start();		
	}
	
	private void register()
	{
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}
	
	private void forgottenPassword()
	{		
		Intent intent = new Intent(this, ForgottenPasswordActivity.class);
		startActivity(intent);
	}
	
	private void completeLogin(JSONObject results)
	{
		if (ERROR_MAP == null)
		{
			ERROR_MAP = new HashMap<String, String>();
			ERROR_MAP.put("0", "Connection error, please try again");
			ERROR_MAP.put("1", "Log in successful");
			ERROR_MAP.put("2", "Incorrect password");
			ERROR_MAP.put("3", "Incorrect username");
			ERROR_MAP.put("4", "Your account is inactive");
		}
		
		hideProgress();
				
		// A null reply is treated as a connection failure.
		if (results != null)
		{						
			String responseCode = results.optString("responseCode");
			
			if ("1".equals(responseCode))
			{
				// The user fields come from the nested loginData object, but the session id comes
				// from the top-level reply under WebService.SESSION_COOKIE_NAME.
				JSONObject userData = results.optJSONObject("loginData");
				
				User user = new User();
				user.setFirstName(userData.optString("firstname"));
				user.setSurname(userData.optString("surname"));
				user.setEmail(userData.optString("email"));
				user.setId(userData.optString("id"));
				user.setSessionId(results.optString(WebService.SESSION_COOKIE_NAME));
				// The null fallback applies only when session_id is absent, and the next check
				// then stores "0".
				user.setPermanentSessionId(userData.optString("session_id", null));
				
				if (user.getPermanentSessionId() == null)
				{
					user.setPermanentSessionId("0");
				}
				
				username.setText("");
				password.setText("");
												
				// Sets the static user and persists it, so later onResume calls here and in other
				// screens can see it.
				MyApplication.loginUser(user, this);
										
				Intent intent = new Intent(this, HomeActivity.class);
				startActivity(intent);		
				finish();										
			}
			else
			{
				// Code "1" never reaches this branch. For example, "2" shows "Error: Incorrect
				// password", while an unmapped code such as "7" falls back to the unknown-error
				// text.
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

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returns true for every action, so the IME never handles it; a login starts only on
		// IME_NULL with a key-down event.
		if (actionId == EditorInfo.IME_NULL && event.getAction()==KeyEvent.ACTION_DOWN)
		{
			login();
		}
		
		return true;
	}
	 
}
