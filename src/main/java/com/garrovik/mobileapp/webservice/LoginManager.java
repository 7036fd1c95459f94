/*
 * Logs in through the service and loads the reply into the Session singleton. request() adds the
 * device id, client mode, extra-info flag, device description, client version and protocol version
 * to the caller's credentials and sends them as a GET. parseJson refreshes the server clock, maps
 * the reply to LoginGson, copies its profile fields into the session and seeds the active parking
 * controller, leaving resultValues empty.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ActiveParkingGson;
import com.garrovik.mobileapp.data.LicensePlateGson;
import com.garrovik.mobileapp.data.LoginGson;
import com.garrovik.mobileapp.utils.webservice.Updater;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class LoginManager extends RequestManager {

    public static final String ACTION = "login";
    public static final String LOGIN_TAG = "login";
    public static final String PASSWORD_TAG = "password";
    public static final String DEVICE_ID_TAG = "device_id";
    public static final String MODE_TAG = "mode";
    private static final String LICENSE_PLATES_TAG = "licenses";
    private static final String CUSTOMER_MODE_TAG = "consumer";
    private static final String MORE_INFO_TAG = "moreinfo";
    private static final String MORE_INFO_TRUE_TAG = "1";
    private static final String CURRENT_PARKINGS_TAG = "current_parking";
    private static final String PROTOCOL_VERSION_TAG = "protocol_version";
    private static final String ROLE_MASK_TAG = "roles_mask";
    private Gson gson;

    public LoginManager(Context context) {
        super(context, Garrovik.getServerUri());
        gson = new GsonBuilder().create();
        initRequester();
    }

    /**
     * The UUID's high 64 bits are the sign-extended hash of the id text and its low bits are zero:
     * a hash of 1 gives 00000000-0000-0001-0000-000000000000, and a hash of -1 gives
     * ffffffff-ffff-ffff-0000-000000000000.
     */
    public static String getUdid(Context context) {
        // reading key for UUID
        // In some cases getString() method return null value.
        // To prevent that, add empty sting before getting value.
        String androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        UUID uuid = new UUID(androidId.hashCode(), 0);
        return uuid.toString();
    }

    public void request(HashMap<String, String> params) {
        // Built as "Android " plus the release name, followed by the incremental build in square
        // brackets.
        String deviceName = "Android" + " "
                + android.os.Build.VERSION.RELEASE + "["
                + android.os.Build.VERSION.INCREMENTAL + "]";
        // Nothing is sent without params or a sender. The fixed fields overwrite any values the
        // caller set under the same keys.
        if (params != null && requestSender != null) {

            params.put("action", ACTION);
            params.put(DEVICE_ID_TAG, LoginManager.getUdid(context));
            params.put(MODE_TAG, CUSTOMER_MODE_TAG);
            params.put(MORE_INFO_TAG, MORE_INFO_TRUE_TAG);
            params.put("device", deviceName);
            params.put("version", "2.2.20 (a879d3e) [24337679]");
            params.put(PROTOCOL_VERSION_TAG, context.getResources().getString(R.string.protocolVersion));

            String request = RequestManager.getGetRequestFromParams(params);
            requestSender.sendGetRequest(request);
        }
    }

    /**
     * The licenses array is parsed on its own with a TypeToken for an ArrayList of
     * LicensePlateGson, and it replaces whatever the first parse set.
     */
    @Override
    protected void parseJson(JSONObject json) throws Exception {
        LoginGson loginGson = null;
        Session session = Session.getInstance();

        if (resultValues != null)
            resultValues.clear();
        resultValues = new HashMap<String, Object>();

        // Runs before any parsing, so the clock offset updates even when the rest of the reply
        // cannot be mapped.
        Updater.refreshServerTimestamp(json);
        // A JsonSyntaxException from either parse is logged and swallowed. If it comes from the
        // first parse, loginGson stays null and the session is left unchanged; other exceptions
        // reach the caller.
        try {
            loginGson = gson.fromJson(json.toString(), LoginGson.class);
            if (json.has(LICENSE_PLATES_TAG)) {

                String licensePlatesJSON = json.getString(LICENSE_PLATES_TAG);

                Type collectionType = new TypeToken<ArrayList<LicensePlateGson>>() {
                }.getType();

                loginGson.licensePlates = gson.fromJson(licensePlatesJSON, collectionType);

            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Log.e("com.garrovik.mobileapp", e.toString());
        }

        if (loginGson != null) {
            session.token = loginGson.token;
            session.firstname = loginGson.firstname;
            session.lastname = loginGson.lastname;
            session.phoneNumber = loginGson.phoneNumber;
            session.licensePlates = loginGson.licensePlates;
            session.organization = loginGson.organization;
            // A missing wallets_disabled value is treated as false.
            session.walletsDisabled = loginGson.wallets_disabled == null ?
                	false : loginGson.wallets_disabled;
            session.billingZipCodeIsRequired = loginGson.billingZipCodeIsRequired;
        }

        if (json.has(CURRENT_PARKINGS_TAG)) {
            String curParkJSON = json.getString(CURRENT_PARKINGS_TAG);

            List<ActiveParkingGson> currentParkings = ActiveParkingGson
                    .getCurrentParkingFromJson(curParkJSON);
            // A null or empty list skips the refresh and leaves the controller's existing parkings
            // as they were. Unlike the periodic updater, no database refresh, broadcast or
            // observer signal follows.
            if (currentParkings != null && !currentParkings.isEmpty()) {

                HashMap<Integer, ActiveParkingGson> currentParkingMap = ActiveParkingGson
                        .getCurrentParkingHash(currentParkings);															
                session.getActiveParkingController().refreshActiveParkings(currentParkingMap);
            }

        }
    }

}
