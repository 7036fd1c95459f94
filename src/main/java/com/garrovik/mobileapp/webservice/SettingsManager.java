/*
 * Fetches server text content, either the splash text or the terms and conditions, selected by
 * action name. The splash text can be requested without a login and is sent without a token.
 * parseJson() stores the reply's "text" value in resultValues under the action that was last
 * requested. If the reply has no "text" value, the delegate receives an error instead.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;
import android.util.Log;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.google.gson.JsonSyntaxException;
import com.garrovik.mobileapp.Garrovik;

import java.util.HashMap;

import org.json.JSONObject;

public class SettingsManager extends RequestManager {

    public static final String ACTION_SPLASH = "splash_text";
    public static final String ACTION_TERMS = "terms_and_conditions";
    public static final String RESPONCE_TEXT_TAG = "text";

    /**
     * Set by request(); parseJson() keys its result by whatever value was set last.
     */
    private String action;

    public SettingsManager(Context context) {
        super(context, Garrovik.getServerUri());
        initRequester();
    }

    public void request(String actionTag) {
        Session session = Session.getInstance();
        action = actionTag;
        // Any action other than ACTION_SPLASH needs a session with a non-empty token.
        if (requestSender != null && (session.isValid() || actionTag.equals(ACTION_SPLASH))) {
            HashMap<String, String> params = new HashMap<>();
            params.put("action", actionTag);
            if (!actionTag.equals(ACTION_SPLASH)) {
                params.put("token", session.token);
            }
            String req = RequestManager.getGetRequestFromParams(params);
            requestSender.sendGetRequest(req);
        }
    }

    @Override
    protected void parseJson(JSONObject wholeResponce) throws Exception {
        if (resultValues != null)
            resultValues.clear();
        resultValues = new HashMap<>();
        try {
            if (wholeResponce.has(RESPONCE_TEXT_TAG)) {
                String value = wholeResponce.getString(RESPONCE_TEXT_TAG);
                resultValues.put(action, value);
            } else {
                Log.e("com.garrovik.mobileapp", action + ": tag " + RESPONCE_TEXT_TAG + " not found");
                // Reports a missing "text" value to the delegate as an error, even though the HTTP
                // request succeeded.
                delegate.managerError("Invalid response from server", null);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Log.e("com.garrovik.mobileapp", e.toString());
        }
    }
}
