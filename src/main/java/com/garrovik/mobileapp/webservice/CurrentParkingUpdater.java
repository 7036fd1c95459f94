/*
 * Polls the service for current parkings with the session token and feeds the reply into the
 * session's ActiveParkingController. When the controller reports a change, the database is
 * refreshed for the session login and an update broadcast is sent, and then three observer signals
 * fire.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;

import com.synerex.libs.sys.utils.ObserverHandler;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.data.ActiveParkingController;
import com.garrovik.mobileapp.data.ActiveParkingGson;
import com.garrovik.mobileapp.utils.webservice.Updater;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CurrentParkingUpdater extends Updater{

	public final static String ACTION = "current_parking";
	private ObserverHandler observer;
	private ActiveParkingController activeParkingController;
	
	public CurrentParkingUpdater(Context context) {
		super(context);
		
		observer = ObserverHandler.getInstance();
		activeParkingController = session.getActiveParkingController();
		
		initRequester();
	}

	/**
	 * Sends nothing while the session has no token, so a scheduled run before login is a no-op.
	 */
	@Override
	public void run() {
		if(session != null && session.token != null && !session.token.isEmpty()){
			
			HashMap<String, String> params = new HashMap<String, String>();
			
			params.put("action", ACTION);
			params.put("token", session.token);
			
			String request = RequestManager.getGetRequestFromParams(params);
			
			requestSender.sendGetRequest(request);
		}		
	}
	


	/**
	 * Only a "result" of exactly "1" counts as success. The observer signals fire whenever a
	 * current_parking field is present, even when refreshActiveParkings reports no change; only
	 * the database refresh and broadcast depend on that return value.
	 */
	@Override
	protected void parseJson(String jsonStr) throws Exception {
		boolean result = false;
		
		JSONObject fullJSON = new JSONObject(jsonStr);
		logErrorService(fullJSON);
		
		if (fullJSON.has("result")) {
			String resultStr = fullJSON.getString("result");
			result = resultStr.compareTo("1") == 0;
		}
		
		if (result) {
			if (fullJSON.has("current_parking")) {
				String curParkJSON = fullJSON.getString("current_parking");
				List<ActiveParkingGson> currentParkings = ActiveParkingGson.getCurrentParkingFromJson(curParkJSON);
				HashMap<Integer, ActiveParkingGson> currentParkingsMap = ActiveParkingGson.getCurrentParkingHash(currentParkings);
				
				if (activeParkingController.refreshActiveParkings(currentParkingsMap)) {
					activeParkingController.refreshDataBase(session.login);
					ActiveParkingController.updateSignalBroadcast(context);
				}
				observer.notifyObservers("com.garrovik.com.garrovik.mobileapp.gui.SIGNAL_TICK_TIMER");
				observer.notifyObservers("PARKING_ZONES_RELOAD");
				observer.notifyObservers("TRANSACTION_RELOAD");
			}
		}
		
	}
	
}
