/*
 * Sends a password reset request built only from the caller's map. Unlike the other managers here,
 * it adds no action and no token, so no session is needed. The action and fields such as email,
 * pwtoken and datetime come from the caller. Parsing leaves an empty result map.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.Garrovik;

import java.util.HashMap;

import org.json.JSONObject;

public class ResetPasswordManager extends RequestManager {

    public static final String ACTION = "resetpass";
    public static final String EMAIL_TAG = "email";
    public static final String PWTOKEN_TAG = "pwtoken";
    public static final String DATE_TIME_TAG = "datetime";

    public ResetPasswordManager(Context context) {
        super(context, Garrovik.getServerUri());
        initRequester();
    }

    public void request(HashMap<String, String> params) {
        if (params != null && requestSender != null) {
            String req = RequestManager.getGetRequestFromParams(params);
            requestSender.sendGetRequest(req);
        }
    }

    @Override
    protected void parseJson(JSONObject wholeResponce) throws Exception {
        // The result map always ends up non-null and empty, because the reply's content is not
        // read.
        if (resultValues == null) {
            resultValues = new HashMap<>();
        } else {
            resultValues.clear();
        }
    }
}
