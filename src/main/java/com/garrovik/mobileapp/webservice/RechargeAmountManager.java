/*
 * Sends a wallet recharge request made of the caller's parameters plus the action and session
 * token. Callers supply wallet_id and amount under the tag constants. The reply carries no data,
 * so parsing only empties the result map.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.Garrovik;

import java.util.HashMap;

import org.json.JSONObject;

public class RechargeAmountManager extends RequestManager {

    public static final String ACTION = "set_recharge";
    public static final String WALLET_ID_TAG = "wallet_id";
    public static final String AMOUNT_TAG = "amount";

    public RechargeAmountManager(Context context) {
        super(context, Garrovik.getServerUri());
        initRequester();
    }

    /**
     * The caller's map is changed in place by adding action and token. Nothing is sent if there is
     * no request sender or the session has no token.
     */
    public void request(HashMap<String, String> params) {
        Session session = Session.getInstance();
        if (requestSender != null && session.isValid()) {
            params.put("action", ACTION);
            params.put("token", session.token);
            String req = RequestManager.getGetRequestFromParams(params);
            requestSender.sendGetRequest(req);
        }
    }

    @Override
    protected void parseJson(JSONObject wholeResponce) throws Exception {
        // If resultValues is null, it stays null here.
        if (resultValues != null)
            resultValues.clear(); // there is no usefull data in json

    }
}
