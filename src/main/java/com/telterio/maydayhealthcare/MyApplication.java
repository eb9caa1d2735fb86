/*
 * Keeps the logged-in user in a static field that every activity reads, persists it through
 * StorageUtils under USER_KEY, and initialises Parse at startup when USE_PARSE is set.
 * checkApplicationState restores THIS and the user from storage when the static fields are empty,
 * for example after the process has been recreated. loginUser and logoutUser keep the static
 * field, the Parse email and user_id values, and storage in step.
 */
package com.telterio.maydayhealthcare;

import android.app.Application;
import android.content.Context;

import com.telterio.maydayhealthcare.model.User;
import com.telterio.maydayhealthcare.util.StorageUtils;
import com.telterio.maydayhealthcare.util.UserInterfaceUtils;
import com.parse.Parse;
import com.parse.ParseInstallation;

public class MyApplication extends Application {

	public static User user;
	/**
	 * Assigned only in checkApplicationState, not in onCreate.
	 */
	public static MyApplication THIS;
	public static final boolean USE_WEB_SERVICES = true;
	
	private static String PARSE_APPLICATION_KEY = "YOUR_PARSE_APPLICATION_ID";
	private static String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
	
	public static boolean USE_PARSE = true;
	public static String USER_KEY = "user";
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        if (USE_PARSE)
        {
	        Parse.initialize(this, PARSE_APPLICATION_KEY, PARSE_CLIENT_KEY); 
	 
	        ParseInstallation.getCurrentInstallation().saveInBackground();
        }
    }
	
	public static void checkApplicationState(Application application)
	{
		// THIS is set once, and the user is reloaded only when the static field is empty, so an
		// in-memory user always takes precedence over storage.
		if (THIS == null && application instanceof MyApplication)
		{
			THIS = (MyApplication)application;
		}
		
		if (user == null)
		{
			user = (User)StorageUtils.retrieveObject(THIS, USER_KEY);
		}
	}
		
	/**
	 * Writes whatever user is currently held, so changes made to that object persist only once
	 * this is called.
	 */
	public static void saveUser(Context context)
	{
		StorageUtils.storeObject(context, user, USER_KEY);
	}
	
	public static void loginUser(User newUser, Context context)
	{
		// A null user is ignored, which leaves any previous login in place.
		if (newUser != null)
		{
			user = newUser;
			
			UserInterfaceUtils.setParseObject(newUser.getEmail(), "email");
			UserInterfaceUtils.setParseObject(newUser.getId(), "user_id");
			
			StorageUtils.storeObject(context, newUser, USER_KEY);
		}
	}
	
	public static void logoutUser(Context context)
	{
		UserInterfaceUtils.removeParseObject("email");
		UserInterfaceUtils.removeParseObject("user_id");
		
		user = null;
		// Storing null overwrites the saved user, so checkApplicationState cannot restore it
		// later.
		StorageUtils.storeObject(context, null, USER_KEY);
	}
	
}
