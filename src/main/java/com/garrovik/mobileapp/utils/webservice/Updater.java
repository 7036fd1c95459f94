/*
 * Base for web-service pollers: a subclass sends its request from run() through the RequestSender
 * that initRequester() builds once, and the reply comes back to its parseJson(String) through the
 * delegate set there. Static helpers record the server clock in the Session singleton and surface
 * any "error" field of a reply; request managers outside this hierarchy use them too.
 */
package com.garrovik.mobileapp.utils.webservice;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.synerex.libs.sys.utils.webservice.RequestSender;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.utils.Preferences;
import com.garrovik.mobileapp.webservice.Session;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Updater implements Runnable{
	
	public static final String DATE_FORMAT_SHORT = "yyyy-MM-dd";
	public static final String ID_TAG = "id";
	public static final String DELETED_TAG = "deleted";
	public static final String SERVER_TIMESTAMP_TAG = "server_timestamp";
	public long periodSchedule;//limit of delay that run should wait
	public long initialDelaySchedule; //initial delay for run
	protected Session session;
	protected Context context;
	protected RequestSender requestSender;
	protected String serverUrl;//serverUrl contains URL for RequestSender
	protected Preferences preferences;
	
	/**
	 * requestSender stays null until a subclass calls initRequester().
	 */
	public Updater(Context _context){
		context = _context;
		session = Session.getInstance();
		serverUrl = Garrovik.getServerUri();
	}
	
	/**
	 * Returns true only for a non-empty "error" string; a missing key or empty string logs nothing
	 * and returns false. The toast text is cut to 1000 characters and posted to the context's main
	 * looper, so callers on any thread can show it.
	 */
	public static boolean logErrorService(final Object caller, final Context context, JSONObject json) throws JSONException{
		boolean hasError = false;
		if (json.has("error")) {
			String error = json.getString("error");
			hasError = !error.isEmpty();
			if (hasError) {
				Log.e("com.garrovik.mobileapp", caller.getClass().getName() + " -> Error from Service : " + error);
				final String errorToast;
				if (error.length() > 1000)
					errorToast = error.substring(0, 1000);
				else
					errorToast = error;

				Handler mHandler = new Handler(context.getMainLooper());
				mHandler.post(new Runnable() {
					private String error;
					public void run() {
						Toast.makeText(context, error , Toast.LENGTH_LONG).show();
					}
					Runnable setError(String error) {
						this.error = error;
						return this;
					}
				}.setError(errorToast));
			}
		}

		return hasError;
	}

	/**
	 * Refreshes the server clock first; the static result is dropped, so subclasses keep parsing
	 * either way.
	 */
	protected void logErrorService(JSONObject json) throws JSONException{
		refreshServerTimestamp(json);
		logErrorService(this, context, json);
	}

	/**
	 * Offset is server minus local time in seconds: server 1000 and local 990 give 10. A
	 * non-numeric value throws NumberFormatException.
	 */
	public static void refreshServerTimestamp(JSONObject json) throws JSONException {
		if (json.has(SERVER_TIMESTAMP_TAG)) {
			Session session = Session.getInstance();
			long timestamp = Long.parseLong(json.getString(SERVER_TIMESTAMP_TAG));
			long localTimestamp = System.currentTimeMillis() / 1000;
			session.serverTimestamp = timestamp;
			session.serverTimeOffset = session.serverTimestamp - localTimestamp;
		}
	}
	/**
	 * The null check makes repeat calls no-ops. Exceptions from parseJson are logged and swallowed
	 * here, and transport errors are only logged.
	 */
	protected void initRequester() {
		if(requestSender == null){
			requestSender = new RequestSender(context);
			requestSender.setUrl(serverUrl);
			requestSender.setDelegate(new RequestSender.Delegate() {
				@Override
				public void requestSenderResult(String result) {
					try {
						Updater.this.parseJson(result);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("com.garrovik.mobileapp", getClass().getName() + " -> requestSenderResult " + e.toString());
					}
				}
				@Override
				public void requestSenderError(String error) {
					Log.e("com.garrovik.mobileapp", getClass().getName() + " -> requestSenderError " + error);
				}
			});
		}
	}
	protected abstract void parseJson(String jsonStr) throws Exception;
}
