/*
 * Requests the user's wallet details from the server and keeps the parsed result both in the
 * shared session and in resultValues. request sends a GET with the "wallet" action and the session
 * token, but only when a sender exists and the session is valid. parseJson maps the whole reply
 * onto WalletInfoGson, stores it on the session, and broadcasts an update signal through
 * WalletInfoGson.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;
import android.util.Log;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.data.WalletInfoGson;

import java.util.HashMap;

import org.json.JSONObject;

public class WalletInfoManager extends RequestManager {

    public static final String ACTION = "wallet";
    private Session session = Session.getInstance();

    private Gson gson = new GsonBuilder().create();


    public WalletInfoManager(Context context) {
        super(context, Garrovik.getServerUri());
        initRequester();
    }

    public void request() {
        if (requestSender != null && session.isValid()) {
            HashMap<String, String> requestParams = new HashMap<>();
            String url;
            requestParams.put("action", ACTION);
            requestParams.put("token", session.token);

            url = getGetRequestFromParams(requestParams);
            requestSender.sendGetRequest(url);
        }
    }

    @Override
    protected void parseJson(JSONObject responseJson) throws Exception {
        // resultValues is emptied for each reply, so values from an earlier response never linger.
        if( resultValues == null ) {
            resultValues = new HashMap<String, Object>();
        } else {
            resultValues.clear();
        }

        WalletInfoGson walletInfo = null;

        try {
            walletInfo = gson.fromJson(responseJson.toString(), WalletInfoGson.class);
            session.walletInfoGson = walletInfo;
            WalletInfoGson.updateSignalBroadcast(context);
        } catch (JsonSyntaxException jse) {
            jse.printStackTrace();
            Log.e("com.garrovik.mobileapp", jse.toString());
        }

        if (walletInfo != null) {
            resultValues.put("wallet", walletInfo);
        }
    }

}
