/*
 * Sends wallet-changing requests to the server as POSTs authenticated with the session token.
 * request adds the wallet action and the token to a parameter map built by the caller. update_zip
 * and clear_card build their own maps for their own actions. Each call is skipped silently when no
 * sender exists or the session is invalid. parseJson keeps nothing from the reply and only empties
 * the result map.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.Garrovik;

import java.util.HashMap;

import org.json.JSONObject;

public class WalletSetupManager extends RequestManager {

    public static final String ACTION = "wallet";

    public static final String RECHARGE_AMOUNT_TAG = "recharge_amount";
    public static final String WALLET_UPDATE = "WALLET_UPDATE";
    public static final String CARD_NUMBER_TAG = "card_number";
    public static final String EXPIRATION_TAG = "expiration";
    public static final String CCV_TAG = "ccv";
    public static final String WITHDRAWN_TAG = "withdrawn";
    public static final String FIRSTNAME_TAG = "firstname";
    public static final String LASTNAME_TAG = "lastname";
    public static final String ZIP_TAG = "zip";
    public static final String CLEAR_ACTION = "clear_card";
    private static final String ZIP_UPDATE_ACTION = "wallet_zip_update";

    private final Session session = Session.getInstance();

    public WalletSetupManager(Context context) {
        super(context, Garrovik.getServerUri());
        initRequester();
    }

    /**
     * This changes the caller's map: action and token are written into it, overwriting any entries
     * already under those keys.
     */
    public void request(HashMap<String, String> requestParams) {
        if (requestSender != null && session.isValid()) {
            requestParams.put("action", ACTION);
            requestParams.put("token", session.token);
            requestSender.sendPostRequest(getPostRequestFromParams(requestParams));
        }
    }

    /**
     * Uses its own action instead of the wallet action, and sends the zip as its only extra
     * parameter.
     */
    public void update_zip(String zip) {
        if (requestSender != null && session.isValid()) {
            HashMap<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("action", ZIP_UPDATE_ACTION);
            requestParams.put("token", session.token);
            requestParams.put(ZIP_TAG, zip);
            requestSender.sendPostRequest(getPostRequestFromParams(requestParams));
        }
    }

    /**
     * Sends only the clear action and the token; no card details are included.
     */
    public void clear_card() {
        if (requestSender != null && session.isValid()) {
            HashMap<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("action", CLEAR_ACTION);
            requestParams.put("token", session.token);
            requestSender.sendPostRequest(getPostRequestFromParams(requestParams));
        }
    }

    @Override
    protected void parseJson(JSONObject responseJson) {
        // Existing results are cleared, but resultValues is never created here, so it stays null
        // if it was null before.
        if (resultValues != null) {
            resultValues.clear();
        }
    }

}
