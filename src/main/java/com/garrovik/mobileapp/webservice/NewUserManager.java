/*
 * Registers a new account by posting the caller's fields with the newuser action. The content of
 * the reply is not read; only resultValues is reset to empty.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.Garrovik;

import java.util.HashMap;

import org.json.JSONObject;

public class NewUserManager extends RequestManager{
	
	public static final String ACTION = "newuser";
	public static final String EMAIL_TAG = "email";
	public static final String PASSWORD_TAG = "password";
	public static final String	FIRSTNAME_TAG = "firstname";
	public static final String LASTNAME_TAG = "lastname";
	public static final String PHONE_NUMBER_TAG = "phone_number";
	public static final String	LICENSE_TAG = "license_plate";
	public static final String	LICENSE_STATE_TAG = "license_state";
	public static final String	LICENSE_NICKNAME_TAG = "license_nickname";
	
	public NewUserManager(Context context) {
		super(context, Garrovik.getServerUri());

		initRequester();
	}
	
	/**
	 * Sends no token and does not check the session. The action is added to the caller's own map
	 * before posting.
	 */
	public void request(HashMap<String, String> params){

		if (params != null && requestSender != null){
			
			params.put("action", ACTION);
			
			requestSender.sendPostRequest(getPostRequestFromParams(params));
			
			
		}		
		
	}

	/**
	 * Reuses the existing map when there is one, so anything holding a reference to it sees it
	 * cleared.
	 */
	@Override
	protected void parseJson(JSONObject json) throws Exception {
		if (resultValues == null)
			resultValues = new HashMap<String, Object>();
		else
			resultValues.clear();
		
	}

}
