/*
 * Sends a password change for the current session as a POST with action "passwd" and the session
 * token added to the caller's params. The reply body is never read; parseJson() only empties any
 * earlier resultValues.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.Garrovik;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends password change requests to the server
 */
public class PasswordChangeMeneger extends RequestManager {
    public static final String ACTION = "passwd";
    public static final String CURRENT_PASSWORD_TAG = "current_password";
    public static final String PASSWORD_TAG = "password";

    public PasswordChangeMeneger(Context context) {
        super(context, Garrovik.getServerUri());
        initRequester();
    }

    /**
     * Returns without sending when params is null, the requester is not set up or the session is
     * not valid. CURRENT_PASSWORD_TAG and PASSWORD_TAG name the keys for the passwords in params.
     */
    public void request(final HashMap<String, String> params) {
        Session session = Session.getInstance();
        if (params == null || requestSender == null || !session.isValid()) {
            return;
        }
        params.put("action", ACTION);
        params.put("token", session.token);
        requestSender.sendPostRequest(RequestManager.getPostRequestFromParams(params));
    }

    @Override
    protected void parseJson(JSONObject json) throws Exception {
        if (resultValues != null)
            resultValues.clear();
    }

}
