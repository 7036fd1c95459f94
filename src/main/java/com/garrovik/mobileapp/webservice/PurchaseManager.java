/*
 * Sends shop requests for the current session and decodes purchase replies. purchaseRequest() and
 * validateRequest() first set currAction, then share one POST that always carries action "shop",
 * so both send the same action value. The int in currAction stays local for parseJson(), which
 * reads the whole reply into a PurchaseGson only when the last request was a purchase.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;
import android.util.Log;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.data.PurchaseGson;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implements purchase manager to send requests to the server and parse results
 */
public class PurchaseManager extends RequestManager {
    public static final String ACTION = "shop";

    // actions
    public static final int PURCHASE_ACTION = 101;
    public static final int VALIDATE_ACTION = 102;

    // tags & vals
    public static final String CODE_TAG = "code";

    //vars
    private Gson gson;
    /**
     * Stays 0 until the first purchaseRequest() or validateRequest() call, and parseJson() then
     * reports 0 as the action.
     */
    private int currAction;

    public PurchaseManager(Context context) {
        super(context, Garrovik.getServerUri());
        gson = new GsonBuilder().create();
        initRequester();
    }

    public void purchaseRequest(HashMap<String, String> params) {
        currAction = PURCHASE_ACTION;
        request(params);
    }

    public void validateRequest(HashMap<String, String> params) {
        currAction = VALIDATE_ACTION;
        request(params);
    }

    /**
     * Returns without sending when the requester is null or the session is not valid, though the
     * caller has already changed currAction.
     */
    private void request(HashMap<String, String> params) {
        Session session = Session.getInstance();
        if (requestSender == null || !session.isValid()) {
            return;
        }
        params.put("action", ACTION);
        params.put("token", session.token);
        requestSender.sendPostRequest(RequestManager.getPostRequestFromParams(params));
    }

    @Override
    protected void parseJson(JSONObject json) throws Exception {
        if (resultValues == null) {
            resultValues = new HashMap<String, Object>();
        } else {
            resultValues.clear();
        }
        // Stored as an Integer, unlike ParkingManager, which stores a String.
        resultValues.put("action", currAction);

        PurchaseGson objItem = null;
        if (currAction == PURCHASE_ACTION) {
            try {
                // The whole reply is serialized back to text and mapped. A failure is logged and
                // "result" is left out, and a validate reply only ever yields the "action" entry.
                objItem = gson.fromJson(json.toString(), PurchaseGson.class);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("com.garrovik.mobileapp", getClass().getName() + " -> parseJson() JsonSyntaxException " + e.toString());
                objItem = null;
            }
            if (objItem != null)
                resultValues.put("result", objItem);
        }
    }
}
