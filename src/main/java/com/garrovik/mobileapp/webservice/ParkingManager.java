/*
 * Builds and sends parking requests for a valid session to the server, and turns the JSON reply
 * into the inherited resultValues map. request() stores the action name from the params in
 * currAction, adds the session token and picks GET or POST. parseJson() reads currAction later to
 * decide how to read the reply, so each reply is parsed against the action of the most recent
 * request that got past its checks. Callers increment, reset and read the request counter; nothing
 * else in this class changes it.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.data.ParkingCostGson;
import com.garrovik.mobileapp.data.ParkingSessionInfoGson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parking manager to send requests to server and parse responses
 */
public class ParkingManager extends RequestManager {
    // actions
    public static final String START_PARKING_ACTION = "startparking";
    /**
     * Action values are sent under the "action" key and matched without regard to case. For
     * actions other than the cost lookup, parseJson() reads the reply object under a key equal to
     * the action name.
     */
    public static final String STOP_PARKING_ACTION = "stopparking";
    public static final String ADD_TIME_ACTION = "addtime";
    public static final String PARKING_SESSION_ACTION = "parking_session_info";
    public static final String PARKING_COST_ACTION = "parkingcost";
    // tags & vals
    public static final String PARKING_SESSION_TAG = "parking_session";
    public static final String LICENSE_PLATE_TAG = "license_plate";
    public static final String LICENSE_STATE_TAG = "license_state";
    public static final String DURATION_IN_MINUTES = "duration_in_minutes";
    public static final String ZONE_ID_TAG = "zone_id";
    public static final String SPACE_NUBMER_TAG = "space_number";
    public static final String WALLET_VAL = "wallet";

    public static final String CONTINUE_TAG = "continue";
    public static final String DIRECT_VAL = "direct";

    public static final String PERMIT_ID_TAG = "permit_id";
    public static final String TYPE_TAG = "type";
    public static final String PERMIT_VAL = "permit";
    public static final String CONFIRMED_PAYMENT_IN_CENTS = "confirmed_payment_in_cents";


    /**
     * The server key is "cycle_duration", and parseJson() reads it as an int.
     */
    public static final String CALC_INTERVAL_TAG = "cycle_duration";
    public static final String RATE_DESCRIPTION_TAG = "rate_description";
    public static final String SMOOTH_WHEELS_REQUESTED = "smooth_wheels_requested";

    public static final String COSTS_TAG = "costs";
    public static final String DAYS_COSTS_TAG = "days_costs";
    public static final String DAYS_TAG = "days";
    public static final String CYCLES_TAG = "cycles";
    public static final String PARKING_ZONE_TAG = "parking_zone";

    public static final String PRICES_LIST_TAG = "prices_list";

    // vars
    private Gson gson;
    private int requestCounter;
    public static final int MAX_PARK_REQUESTS = 3;
    public static final int REQUESTS_DELAY = 5;
    /**
     * Holds the action of the last request() call that passed its checks, or null when the params
     * had no "action" key. parseJson() depends on it to pick the reply shape, so a second request
     * sent before the first reply arrives changes how that reply is read.
     */
    private String currAction;

    /**
     * The server address comes from Garrovik, and the requester has to be set up before request()
     * is called, because request() returns quietly while requestSender is null.
     */
    public ParkingManager(Context context) {
        super(context, Garrovik.getServerUri());
        gson = new GsonBuilder().create();
        initRequester();
    }

    /**
     * Returns without sending when params is null, the requester is not set up or the session is
     * not valid. The caller's map is changed in place, because the token is written into it.
     */
    public void request(final HashMap<String, String> params) {
        Session session = Session.getInstance();
        if (params == null || requestSender == null || !session.isValid()) {
            return;
        }
        // Reset first, so a request without an action does not keep the previous action for
        // parseJson().
        currAction = null;
        if (params.containsKey("action")) {
            currAction = params.get("action");
        }
        // Any token the caller put in params is overwritten by the session token.
        params.put("token", session.token);

        // session info and cost lookups go as GET, every other action as POST
        if (currAction == null || currAction.isEmpty()) {
            requestSender.sendGetRequest(RequestManager.getGetRequestFromParams(params));
        } else if (currAction.compareToIgnoreCase(PARKING_SESSION_ACTION) ==0 ||
                   currAction.compareToIgnoreCase(PARKING_COST_ACTION) ==0) {
            requestSender.sendGetRequest(RequestManager.getGetRequestFromParams(params));
        } else {
            // For example, "startparking", "stopparking" and "addtime" go here as POST.
            requestSender.sendPostRequest(RequestManager.getPostRequestFromParams(params));
        }
    }

    /**
     * Not bounded here; the counter can pass MAX_PARK_REQUESTS unless the caller checks it.
     */
    public void incrementRequestCounter() {
        ++this.requestCounter;
    }

    public void resetRequestCounter() {
        this.requestCounter = 0;
    }

    public int getRequestCounter() {
        return requestCounter;
    }

    public String getCurrAction() {
        return currAction;
    }

    @Override
    protected void parseJson(JSONObject json)  throws Exception {
        // The map is reused and cleared, so keys from the previous reply do not reach the next
        // reader.
        if (resultValues == null) {
            resultValues = new HashMap<String, Object>();
        } else {
            resultValues.clear();
        }

        // Put even when null, so a reader can tell which action the values belong to.
        resultValues.put("action", currAction);
        ParkingSessionInfoGson objItem;
        // With a null reply or no action, the map holds only the "action" entry.
        if (json != null && currAction != null && !currAction.isEmpty()) {
            // The cost reply is an array under "parkingcost", and only its first element is read.
            if (currAction.compareToIgnoreCase(PARKING_COST_ACTION) == 0 && json.has(PARKING_COST_ACTION)) {
                JSONArray array = json.getJSONArray(PARKING_COST_ACTION);
                if (array != null && array.length() > 0) {
                    JSONObject item = array.getJSONObject(0);
                    if (item.has(COSTS_TAG)) {
                        Type typeToken = new TypeToken<ArrayList<ParkingCostGson>>() {}.getType();
                        // The nested value is taken as a JSON string and parsed a second time by
                        // Gson.
                        processArray(typeToken, COSTS_TAG, item.getString(COSTS_TAG));
                    }
                    if (item.has(DAYS_COSTS_TAG)) {
                        Type typeToken = new TypeToken<ArrayList<Integer>>() {}.getType();
                        processArray(typeToken, DAYS_COSTS_TAG, item.getString(DAYS_COSTS_TAG));
                    }
                    if (item.has(PRICES_LIST_TAG)) {
                        try {
                            // Maps each price name to an integer. On malformed JSON the error is
                            // printed and the key is left out.
                            HashMap<String, Integer> hash = gson.fromJson(item.getString(PRICES_LIST_TAG), new TypeToken<HashMap<String, Integer>>() {}.getType());


                            resultValues.put(PRICES_LIST_TAG, hash);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    if (item.has(CALC_INTERVAL_TAG)) {
                        resultValues.put(CALC_INTERVAL_TAG, item.getInt(CALC_INTERVAL_TAG));
                    }
                    if (item.has(SMOOTH_WHEELS_REQUESTED)) {
                        resultValues.put(SMOOTH_WHEELS_REQUESTED, item.getBoolean(SMOOTH_WHEELS_REQUESTED));
                    }
                    // Unlike the keys above, this one is read without a has() check, so an absent
                    // key raises a JSONException out of parseJson().
                    resultValues.put(RATE_DESCRIPTION_TAG, item.getString(RATE_DESCRIPTION_TAG));
                }

            } else {
                // Every action except the cost lookup lands here, for example
                // "parking_session_info" or "startparking".
                String sesionInfo = json.getString(currAction);
                objItem = gson.fromJson(sesionInfo, ParkingSessionInfoGson.class);
                if (objItem != null) {
                    // A type of "ContractPassUsage", in any case, marks the info as a permit
                    // receipt.
                    if (objItem.type != null && objItem.type.compareToIgnoreCase("ContractPassUsage") == 0)
                        objItem.infoType = ParkingSessionInfoGson.InfoType.PERMIT_RECEIPT;
                    // Both times are multiplied by 1000 in place, so 90 becomes 90000, and the
                    // stored object carries the scaled values.
                    objItem.startedAtUtc *= 1000;
                    objItem.endedAtUtc *= 1000;
                    resultValues.put(currAction, objItem);
                }
            }
        }
    }

    /**
     * On malformed JSON the error is printed and nothing is stored under the key; only a non-null
     * list is put.
     */
    private void processArray(Type typeToken, String key, String json) {
        ArrayList<Object> itemsList = null;
        try {
            itemsList = gson.fromJson(json, typeToken);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (itemsList != null) {
            resultValues.put(key, itemsList);
        }
    }
}
