/*
 * Sends a redeem request with the caller's parameters, such as code and parking_session, plus the
 * action and the session token. parseJson() reads the "redeem" object from the reply into a
 * RedeemGson. It converts the object's start and end times from seconds to milliseconds and stores
 * it in resultValues under "result". A reply without that object, or with a malformed one, leaves
 * the map empty.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;
import android.util.Log;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.data.RedeemGson;

import java.util.HashMap;

import org.json.JSONObject;

public class RedeemMeneger extends RequestManager {

    public static final String ACTION = "redeem";
    public static final String CODE_TAG = "code";
    public static final String PARKING_SESSION_TAG = "parking_session";

    private Gson gson = new GsonBuilder().create();

    public RedeemMeneger(Context context) {
        super(context, Garrovik.getServerUri());
        initRequester();
    }

    public void request(HashMap<String, String> params) {
        Session session = Session.getInstance();
        // A null map, a missing sender or a session without a token means no request is sent.
        if (params != null && requestSender != null && session.isValid()) {
            params.put("action", ACTION);
            params.put("token", session.token);
            String req = RequestManager.getGetRequestFromParams(params);
            requestSender.sendGetRequest(req);
        }
    }

    @Override
    protected void parseJson(JSONObject wholeResponce) throws Exception {
        // The map is reused and cleared first, so a result from an earlier reply is never returned
        // with a later one.
        if (resultValues == null) {
            resultValues = new HashMap<>();
        } else {
            resultValues.clear();
        }

        RedeemGson redeem;
        if (wholeResponce.has("redeem")) {
            String redeemJson = wholeResponce.getString("redeem");
            // A parse failure is logged and handled the same way as a missing "redeem" object.
            try {
                redeem = gson.fromJson(redeemJson, RedeemGson.class);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("com.garrovik.mobileapp", getClass().getName() + " -> parseJson() JsonSyntaxException " + e.toString());
                redeem = null;
            }
            if (redeem != null) {
                // Converts seconds to milliseconds; for example, 90 becomes 90000.
                redeem.startedAtUtc *= 1000;
                redeem.endedAtUtc *= 1000;
                resultValues.put("result", redeem);
            }
        }
    }
}
