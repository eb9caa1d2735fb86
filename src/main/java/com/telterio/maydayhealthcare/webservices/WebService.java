/*
 * Singleton client for the app's PHP backend over HTTPS that sends JSON requests and turns the
 * replies into JSON objects, arrays, message lists or raw text. Each public request method builds
 * a JSONObject body. The body gets the user's permanent session id and is POSTed to BASE_URL plus
 * an endpoint path through requestString, which builds a fresh DefaultHttpClient from the shared
 * httpParams. setupAuthentication puts the user's PHPSESSID cookie into the shared httpContext,
 * and after each POST the PHPSESSID found in the cookie store is kept in sessionId. A 401 or 403
 * status, or a body with "loggedIn": false, sends the user to LoginActivity and makes the request
 * return null.
 */
package com.telterio.maydayhealthcare.webservices;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.telterio.maydayhealthcare.LoginActivity;
import com.telterio.maydayhealthcare.MyApplication;
import com.telterio.maydayhealthcare.model.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {

	/**
	 * The endpoint path is concatenated straight onto this value, so it must end with a slash.
	 */
	private static String BASE_URL = System.getProperty("maydayhealthcare.baseUrl", "https://api.example/p/");
	/**
	 * Evaluated once at class load after BASE_URL; the host alone becomes the domain of every
	 * session cookie set in setupAuthentication.
	 */
	private static String COOKIE_URL = URI.create(BASE_URL).getHost();

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static WebService instance = null;
	
	/**
	 * Name of the cookie read back after each POST, and the key under which loginUser and
	 * registerUser copy sessionId into their responses.
	 */
	public static String SESSION_COOKIE_NAME = "PHPSESSID";
	/**
	 * Stays null until a response's cookie store holds a PHPSESSID cookie, and is overwritten only
	 * when another one is found.
	 */
	private String sessionId = null;

	/**
	 * Shared by every DefaultHttpClient created here, so the timeouts and protocol settings apply
	 * to all requests.
	 */
	private HttpParams httpParams = null;
	BasicHttpProcessor httpproc = new BasicHttpProcessor();

	/**
	 * Shared across requests; setupAuthentication stores its cookie store under
	 * ClientContext.COOKIE_STORE, and requestString reads it back.
	 */
	private HttpContext httpContext = null;
	
	private WebService() {
		httpParams = new BasicHttpParams();

		// Both limits are 30000 ms, so a connect or a silent read fails after 30 seconds and the
		// request returns its failure value.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		
		httpContext = new BasicHttpContext();
	}

	public static WebService getInstance() {

		if(instance == null) {
			instance = new WebService();
		}

		// setup runs on every call, not only when the instance is first built.
		instance.setup();

		return instance;
	}

	public void setup() {
		
        // Set the specified user agent and register standard protocols.
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        // Request bodies are declared UTF-8, matching the StringEntity encoding in requestString.
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
        HttpProtocolParams.setUserAgent(httpParams, "HttpComponents/1.1");
        // Expect-continue is off, so POST bodies go out without waiting for a 100 Continue reply.
        HttpProtocolParams.setUseExpectContinue(httpParams, false);

        // Required protocol interceptors
        httpproc.addInterceptor(new RequestContent());
        httpproc.addInterceptor(new RequestTargetHost());
        // Recommended protocol interceptors
        httpproc.addInterceptor(new RequestConnControl());
        httpproc.addInterceptor(new RequestUserAgent());
        httpproc.addInterceptor(new RequestExpectContinue());

	}

	//	-----------------------------------------------------
	// General JSON functions
	//	-----------------------------------------------------
	
	public JSONObject loginUser(Context context, String userName, String pw) {
		
		// send the request to the server
        JSONObject dict = new JSONObject();

		// The body carries pre_email and pre_passwd; the result is null on a network failure, a
		// logged-out reply or a non-JSON body, and otherwise gains PHPSESSID if one has been seen.
		JSONObject responseDict = null;
		
        try {
        	
        	dict.put("pre_email", userName);
        	dict.put("pre_passwd", pw);
        	
        	responseDict = this.getDictionaryForPath(context, "sy_app_login.php", dict);
        	
        	if (responseDict != null) {
        		// sessionId was updated from the cookie store during the POST just made, so it
        		// reflects this reply or an earlier one.
        		if (sessionId != null)
        			responseDict.put(SESSION_COOKIE_NAME, sessionId);
        	}
        	
        } catch (JSONException e) {
        	// Only put can throw here, so a failure to build or annotate the JSON gives null.
        	responseDict = null;
	    }
        
        return responseDict;
	}	
	
	/**
	 * Same flow as loginUser, but it sends employee number, date of birth and email to the signup
	 * endpoint.
	 */
	public JSONObject registerUser(Context context, String employeeNumber, String dateOfBirth, String email) {
		
		// send the request to the server
        JSONObject dict = new JSONObject();

		JSONObject responseDict = null;
		
        try {
        	
        	dict.put("pre_empno", employeeNumber);
        	dict.put("pre_dob", dateOfBirth);
        	dict.put("pre_email", email);
        	
        	responseDict = this.getDictionaryForPath(context, "sy_app_signup.php", dict);
        	
        	if (responseDict != null) {
        		if (sessionId != null)
        			responseDict.put(SESSION_COOKIE_NAME, sessionId);
        	}
        	
        } catch (JSONException e) {
        	responseDict = null;
	    }
        
        return responseDict;
	}	
	
	public JSONObject forgottenPassword(Context context, String email) {
		
		// send the request to the server
        JSONObject dict = new JSONObject();
		
        try {
        	
        	// This endpoint takes the address under emailAddress, not the pre_email key used by
        	// login and signup.
        	dict.put("emailAddress", email);
        	
        } catch (Exception e) {
        	return null;
	    }
        
        return this.getDictionaryForPath(context, "app_forgot_password.php", dict);
	}	

	
	public JSONObject referAFriend(Context context, String firstName, String lastName, int location, String speciality, String contactNumber) {
		
		// send the request to the server
        JSONObject dict = new JSONObject();
		
        try {
        	
        	// If MyApplication.user is null, getId throws, the catch below swallows it, and the
        	// method returns null without sending anything.
        	dict.put("pre_id", MyApplication.user.getId());
        	dict.put("first_name", firstName);
        	dict.put("last_name", lastName);
        	dict.put("location", location);
        	dict.put("speciality", speciality);
        	dict.put("contact_number", contactNumber);
        	
        } catch (Exception e) {
        	return null;
	    }
        
        return this.getDictionaryForPath(context, "app_refer_a_friend.php", dict);
	}	

	public List<Message> getMessages(Context context) {
		
		// send the request to the server
        JSONObject dict = new JSONObject();
		
        try {
        	
        	dict.put("mode", "threaded");
        	dict.put("pre_id", MyApplication.user.getId());
        	
        	// date_from goes as the string "0"; the same request shape is used for sending in
        	// sendMessage.
        	dict.put("date_from", "0");
        	
        } catch (Exception e) {
        	return null;
	    }
        
        JSONObject responseDict = this.getDictionaryForPath(context, "app_get_messages.php", dict);
        
        return this.getMessagesFromJSON(responseDict);
	}	

	public JSONArray getAvailability(Context context) {
		
		// send the request to the server
        JSONObject dict = new JSONObject();
		
        try {
        	
        	dict.put("mode", "FETCHALL");
        	dict.put("pre_id", MyApplication.user.getId());
        	
        } catch (Exception e) {
        	return null;
	    }

        // The reply must be a JSON array; an object, plain text or a failed request gives null.
        return this.getArrayForPath(context, "pr_app_event.php", dict);
	}	
	
	
	/**
	 * Each map key is a date and its value a title. For example {"k1":"Day","k2":"NONE"} puts
	 * {"title":"Day","date":"k1"} in addArray and {"title":"","date":"k2"} in deleteArray.
	 */
	public String pushAvailabilities(Context context, Map<String, String> availabilities) {
		
		// send the request to the server
        JSONObject dict = new JSONObject();
		
        try {
        	
            JSONArray addArray = new JSONArray();
            JSONArray deleteArray = new JSONArray();
        	
            Set<String> keys = availabilities.keySet();
            for(String key : keys) {
            	
            	String value = availabilities.get(key);
            	// A null value or "none" in any case marks the date for deletion.
            	if (value == null || "none".equals(value.toLowerCase())) {
                    JSONObject nextDict = new JSONObject();
                    nextDict.put("title", "");
                    nextDict.put("date", key);
                    deleteArray.put(nextDict);
            		
            	} else {
                    JSONObject nextDict = new JSONObject();
                    nextDict.put("title", value);
                    nextDict.put("date", key);
                    addArray.put(nextDict);
            	}
            	
            }
            
        	dict.put("addArray", addArray);
        	dict.put("deleteArray", deleteArray);

        	dict.put("pre_id", MyApplication.user.getId());
        	
        } catch (Exception e) {
        	// Even after an error the request is still sent with whatever fields were already
        	// added.
        	e.printStackTrace();
        }
        
        //	Return the raw response
        return this.getStringForPath(context, "app_event_edit.php", dict);
	}

	
	public List<Message> sendMessage(Context context, String message){
		// send the request to the server
		JSONObject dict = new JSONObject();
		
		try {
			
			dict.put("mode", "send");
			dict.put("content", message);
			dict.put("pre_id", MyApplication.user.getId());
			
			dict.put("date_from", "0");
			
		} catch (Exception e) {
			return null;
		}
		
		// The reply comes from the same endpoint as getMessages, so the updated list is parsed the
		// same way.
		JSONObject responseDict = this.getDictionaryForPath(context, "app_get_messages.php", dict);
		return this.getMessagesFromJSON(responseDict);
	}
	
	private List<Message> getMessagesFromJSON(JSONObject responseJSON) {
		// Null in means the request failed, so null passes straight through.
		if (responseJSON == null) return null;
    	
        try {
        	
        	List<Message> messages = new ArrayList<Message>();
            
            // Check the responseCode is fine
            String responseCode = responseJSON.optString("responseCode");
            // Only responseCode "1" produces a list; any other code falls through to the final
            // null.
            if ("1".equals(responseCode)) {
            	JSONArray messageArray = responseJSON.optJSONArray("messageArray");
            	
            	// If messageArray is missing, optJSONArray gives null, length throws, and the
            	// catch returns null.
            	for (int i = 0 ; i < messageArray.length(); i++) {
            		
            		JSONObject nextDict = messageArray.getJSONObject(i);
            		
            		Message nextMessage = new Message();
            		
            		// optString yields an empty string for a missing field, so a partial entry
            		// still becomes a Message.
            		nextMessage.setMessage_id(nextDict.optString("id"));
            		nextMessage.setExcerpt(nextDict.optString("excerpt"));
            		nextMessage.setStatus(nextDict.optString("status"));
            		nextMessage.setAgo(nextDict.optString("ago"));
            		
            		nextMessage.setText(nextDict.optString("content"));

            		messages.add(nextMessage);
            	}
            	return messages;
            }
            
        } catch (Exception e) {
        	return null;
	    }
        
        return null;
        
    	
    }

	
	//	-----------------------------------------------------
	// PRIVATE Request Functions
	//	-----------------------------------------------------

	
	private String getStringForPath(Context context, String path, JSONObject dict) {
        
        // Add the session-id
		this.addSessionId(dict);
		
        // No separator is added; "sy_app_login.php" becomes BASE_URL followed directly by that
        // name.
        String sendPath = BASE_URL + path;
        
        // Returns the body as read, or null after a failure or a logged-out reply.
        return requestString(context, sendPath, dict.toString());
        
	}
	
    private JSONObject getDictionaryForPath(Context context, String path, JSONObject dict) {
        
        // Add the session-id
		this.addSessionId(dict);
        
        String sendPath = BASE_URL + path;
        
        String result = requestString(context, sendPath, dict.toString());
        
        JSONObject json = null;
        
        try {
        
        	// A null result or text that is not a JSON object (such as "Error") throws here; the
        	// exception is swallowed and null is returned.
        	json = new JSONObject(result);
        
        } catch (Exception e) {
    	}
    	
		return json;
		
	}
    
    private JSONArray getArrayForPath(Context context, String path, JSONObject dict) {
        
        // Add the session-id
		this.addSessionId(dict);
        
        String sendPath = BASE_URL + path;
        
        String result = requestString(context, sendPath, dict.toString());
        
        JSONArray jsonarray = null;
        
        try {
        
        	// Same as getDictionaryForPath, except the body must parse as a JSON array.
        	jsonarray = new JSONArray(result);
        
        } catch (Exception e) {
    	}
    	
		return jsonarray;
		
	}
    
    private void addSessionId(JSONObject dict) {
        
        // Add the session-id
		try {
			// Uses the permanent session id, not the cookie session id; with no user or no id, the
			// body is sent unchanged.
			if (dict != null && MyApplication.user != null && MyApplication.user.getPermanentSessionId() != null)
				dict.put("session_id", MyApplication.user.getPermanentSessionId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//	-----------------------------------------------------
    //  Utility Functions
    //	-----------------------------------------------------
    
    private boolean checkInvalidLoggedOutResponse(Context activity, HttpResponse response) {
		
        int returnCode = response.getStatusLine().getStatusCode();
        
        // Returning true tells callers to skip the status check or body read that follows.
        if (returnCode == HttpStatus.SC_UNAUTHORIZED || returnCode == HttpStatus.SC_FORBIDDEN) {
        	
			// Send the user to the login screen
			Intent i = new Intent(activity, LoginActivity.class);
			activity.startActivity(i);
			
			return true;
        	
        }
        
		return false;
		
	}
    
    private boolean loadUrl(String url, Context activity) {
    	// Succeeds only on HTTP 200.
    	return loadUrl(url, activity, HttpStatus.SC_OK);
    }
    
    private void setupAuthentication(DefaultHttpClient httpClient) {
    	
		// A new store per client, so cookies set on one client are not carried into the next
		// through the client itself.
		CookieStore cookieStore = new BasicCookieStore();

		if (MyApplication.user != null) {
			CookieStore cookieForContext = new BasicCookieStore();

			BasicClientCookie localCookie = new BasicClientCookie(SESSION_COOKIE_NAME, MyApplication.user.getSessionId());
			localCookie.setDomain(COOKIE_URL);
			cookieForContext.addCookie(localCookie);
			// A cookie store set in the request context takes precedence over the client's own
			// store in HttpClient. When user is null this line is skipped, and the context keeps
			// any store an earlier call set.
			httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieForContext);

			localCookie = new BasicClientCookie(SESSION_COOKIE_NAME, MyApplication.user.getSessionId());
			localCookie.setDomain(COOKIE_URL);
			// Unlike the context copy, this cookie also gets path "/".
			localCookie.setPath("/");
			cookieStore.addCookie(localCookie);
		}

		httpClient.setCookieStore(cookieStore);
    }
    
    private int loadUrlForCode(String url, Context activity) {
    	// -1 is returned after an exception or a 401/403 reply; any other status is returned as
    	// is.
    	int code = -1;
    	
    	HttpGet httpGet = new HttpGet(url);
		
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		this.setupAuthentication(httpClient);

        try {
        	
    		HttpResponse response = httpClient.execute(httpGet, httpContext);
    		
    		if (!this.checkInvalidLoggedOutResponse(activity, response)) {
    			
    			code = response.getStatusLine().getStatusCode();
    		}
            
        } catch (Exception e) {
        	e.printStackTrace();
    	} finally {
    		// Each call builds its own client, so shutting its connection manager down here
    		// releases its connections.
    		httpClient.getConnectionManager().shutdown();
    	}
        
		return code;
    }
    
    private boolean loadUrl(String url, Context activity, int... validReturnCodes) {
    	
		boolean success = false;
		HttpGet httpGet = new HttpGet(url);
		
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		this.setupAuthentication(httpClient);

        try {
        	
    		HttpResponse response = httpClient.execute(httpGet, httpContext);
    		
    		if (!this.checkInvalidLoggedOutResponse(activity, response)) {
    			
    			int returnCode = response.getStatusLine().getStatusCode();
    			
    			// Guards against an explicit null array; with none matching, success stays false.
    			if (validReturnCodes != null) {
	    			for (int validCode : validReturnCodes) {
	    				
	    				if (validCode == returnCode) {
	    					success = true;
	    					break;
	    				}
	    			}
    			}
    		}
            
        } catch (Exception e) {
        	e.printStackTrace();
    	} finally {
    		httpClient.getConnectionManager().shutdown();
    	}
        
	    return success;
    }

    public String requestString(Context context, String sendPath, String jsonString) {

    	String result = null;
        
    	// Each POST uses a new client over the shared params and context, so cookies and timeouts
    	// come from the shared state.
    	HttpPost httpPost = new HttpPost(sendPath);
   		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

   		this.setupAuthentication(httpClient);
        
		try
		{
		    // If the entity cannot be built, the error is printed and the POST goes out with no
		    // body.
		    StringEntity se = new StringEntity(jsonString, HTTP.UTF_8);
		    
		    //sets the post request as the resulting string
		    httpPost.setEntity(se);
		    
		} catch (Exception e) {
		        e.printStackTrace();
		}
        
        try {
        	
    		HttpResponse response = httpClient.execute(httpPost, httpContext);
            
    		// sessionId keeps the PHPSESSID from the last response whose cookie store held one: the
    		// context's store once setupAuthentication has set it, else the client's. A request
    		// that sets no cookie leaves the earlier value in place.
    		CookieStore cookieStore = (CookieStore) httpContext.getAttribute(ClientContext.COOKIE_STORE);
    		// Falls back to the client's store when no store has been set in the context yet.
    		if (cookieStore == null) cookieStore = httpClient.getCookieStore();
    		List<Cookie> cookies = cookieStore.getCookies();
    		
    		if (cookies != null) {
	            for (Cookie cookie : cookies) {
	            	if (SESSION_COOKIE_NAME.equals(cookie.getName())) {
	            		sessionId = cookie.getValue();
	            	}
	            }
    		}

    		// On 401 or 403 the body is not read and result stays null.
    		if (!this.checkInvalidLoggedOutResponse(context, response)) {
    			
    			result = this.requestString(context , response);
    		}
            
        } catch (Exception e) {
    	} finally {
    		// Runs after success, swallowed errors and early returns alike.
    		httpClient.getConnectionManager().shutdown();
    	}
		
    	return result;
    }
    
    public String requestString(Context context , HttpResponse response) {
        
        // Returned unchanged if the entity or stream cannot be read.
        String json = "Error";
        InputStream is;
        
    	try {
	  
    		HttpEntity entity = response.getEntity(); 
    		
            is = entity.getContent(); 
            	                  
            // Reads with the platform default charset; readLine drops line breaks, so
            // "{\n\"a\":1\n}" is joined into "{\"a\":1}".
            BufferedReader reader = new BufferedReader(new InputStreamReader(is)); 
	        StringBuilder sb = new StringBuilder();            
	        String line = null;            
	        while ((line = reader.readLine()) !=null)
	        {            
	        	sb.append(line);            
	        }            
	        is.close();            
	        // json is assigned before parsing, so a body that is not a JSON object (such as an
	        // array) is still returned once the parse below throws.
	        json = sb.toString();            
	
	        JSONObject js = new JSONObject(json);
	        // js cannot be null after a successful constructor call, so only the loggedIn check
	        // matters.
	        if (js != null) {
	        	if (js.has("loggedIn")) {
	        		// A loggedIn value that is not a boolean throws, the catch swallows it, and
	        		// the text is returned.
	        		if (js.getBoolean("loggedIn") == false) {
	        			
	                    // The logout and the LoginActivity start are posted to the main looper, so
	                    // they run on the UI thread whichever thread made the request.
	                    Handler mainHandler = new Handler(context.getMainLooper());
	                    // Log the user out on the main thread
	                    Runnable myRunnable = new Runnable() {
							@Override
							public void run() {
			                    // Logout the user
			                	MyApplication.logoutUser(context);
			        			// Get the login screen
			        			context.startActivity(new Intent(context, LoginActivity.class));								
							}
	                    };
	                    mainHandler.post(myRunnable);
	                    
						// Null makes every caller treat the request as failed.
						return null;
	        		}
	        	}
	        }
            
    	} catch (Exception e) {
    	}
        
    	return json;
        
    }
}
