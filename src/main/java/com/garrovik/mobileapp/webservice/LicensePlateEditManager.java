/*
 * Sends license-plate edit requests with the session token and turns the reply into resultValues
 * tagged with the action that produced it. The action is kept in a field between request and
 * parseJson, so a reply is read against the most recent request.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.Garrovik;

import java.util.HashMap;

import org.json.JSONObject;

public class LicensePlateEditManager extends RequestManager{
	
	public static final String ACTION_ADD = "addplate";
	public static final String ACTION_DEL = "delplate";
	public static final String ACTION_UPDATE = "update_license_state";	
	public static final String ACTION_SET_DEFAULT = "set_default_plate";
	
	public static final String NEW_STATE_TAG = "new_state";
	
	public static final String LICENSE_PLATE_TAG = "license_plate";
	public static final String LICENSE_STATE_TAG = "license_state";
	public static final String OLD_STATE_TAG = "old_state";
	public static final String LICENSE_NICKNAME_TAG = "nickname";
	
	public static final String MODIFIED_TAG = "modified";
	
	
	private String currAction;
	
	public LicensePlateEditManager(Context context) {
		super(context, Garrovik.getServerUri());
		initRequester();
	}
	
	/**
	 * Does nothing unless params, the sender and a valid session are all present. The token is
	 * written into the caller's own map. The update action, matched ignoring case, goes as GET;
	 * every other action goes as POST. A map without "action" clears currAction and sends nothing.
	 */
	public void request(HashMap<String, String> params){
		
		Session session = Session.getInstance();
		
		if (params != null && requestSender != null && session.isValid()){
			
			if (params.containsKey("action")){
				currAction = params.get("action");
				params.put("token", session.token);
				
				String request;
				if (currAction.compareToIgnoreCase(ACTION_UPDATE) == 0) {
					request = getGetRequestFromParams(params);
					requestSender.sendGetRequest(request);
				} else {
					requestSender.sendPostRequest(getPostRequestFromParams(params));
				}
			} else currAction = null;
			
		} 
		
	}

	/**
	 * The id is copied as a string, and "modified" is read only for the update action. "action" is
	 * always set, and it is null when no action was sent.
	 */
	@Override
	protected void parseJson(JSONObject json) throws Exception {
		if (resultValues != null) resultValues.clear();
		resultValues = new HashMap<String, Object>();
		
		if (json != null && currAction != null){
			
			if(json.has("id")){
				String id = json.getString("id");
				resultValues.put("id", id);
			}
			
			if(currAction.compareToIgnoreCase(ACTION_UPDATE) == 0 && 
					json.has(MODIFIED_TAG)) {
				
				int modified = json.getInt(MODIFIED_TAG);				
				resultValues.put(MODIFIED_TAG, modified);
			}
		}
		
		//getting initial action to value
		resultValues.put("action", currAction);
		
	}
	
}
