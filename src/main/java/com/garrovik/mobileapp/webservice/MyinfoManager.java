/*
 * Reads and updates profile fields through the service using the session token. request() fetches
 * them with a GET, and postRequest() sends new email, name and phone fields with a POST. parseJson
 * hands the reply back as a LoginGson under the "myinfo" key of resultValues, without touching the
 * session.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;
import android.util.Log;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.data.LicensePlateGson;
import com.garrovik.mobileapp.data.LoginGson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MyinfoManager extends RequestManager {

	public static final String ACTION = "myinfo";
	public static final String FIRST_NAME_TAG = "firstname";
	public static final String LAST_NAME_TAG = "lastname";
	public static final String EMAIL_TAG = "email";
	public static final String PHONE_NUMBER_TAG = "phone_number";

	public static final String LICENSE_PLATES_TAG = "licenses";

	/**
	 * Captured once in the constructor. Both senders require it to be valid and send nothing
	 * otherwise.
	 */
	private Session session;
	private Gson gson;

	public MyinfoManager(Context context) {
		super(context, Garrovik.getServerUri());
		gson = new GsonBuilder().create();
		session = Session.getInstance();
		initRequester();
	}

	public void request() {

		if (requestSender != null && session.isValid()) {
			// constructing hash map for request
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("action", ACTION);
			params.put("token", session.token);
			// generating request for sending and sending them
			String request = getGetRequestFromParams(params);
			requestSender.sendGetRequest(request);
		}

	}
	
	/**
	 * Each argument is put into the map as given, so a null argument becomes a null value whose
	 * encoding is left to getPostRequestFromParams.
	 */
	public void postRequest(String email, String firstName, String lastName, String phoneNumber) {
		if (requestSender != null && session.isValid()) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("action", ACTION);
			params.put("token", session.token);
			params.put(EMAIL_TAG, email);
			params.put(FIRST_NAME_TAG, firstName);
			params.put(LAST_NAME_TAG, lastName);
			params.put(PHONE_NUMBER_TAG, phoneNumber);
			requestSender.sendPostRequest(getPostRequestFromParams(params));
		}
	}

	/**
	 * The licenses array is parsed separately with a TypeToken for an ArrayList of
	 * LicensePlateGson, and it replaces the list from the first parse. A JsonSyntaxException is
	 * logged and swallowed; if the first parse fails, resultValues stays empty and holds no
	 * "myinfo" entry.
	 */
	@Override
	protected void parseJson(JSONObject json) throws Exception {
		LoginGson loginGson = null;
		
		if (resultValues != null)
			resultValues.clear();
		resultValues = new HashMap<String, Object>();
		
		try {
			loginGson = gson.fromJson(json.toString(), LoginGson.class);
			if (json.has(LICENSE_PLATES_TAG)) {

				String licensePlatesJSON = json.getString(LICENSE_PLATES_TAG);

				Type collectionType = new TypeToken<ArrayList<LicensePlateGson>>() {
				}.getType();

				loginGson.licensePlates = gson.fromJson(licensePlatesJSON,
						collectionType);

			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			Log.e("com.garrovik.mobileapp", e.toString());
		}
		if (loginGson != null)
			resultValues.put("myinfo", loginGson);
		
	}

}
