/*
 * Downloads the user's parking transactions for the number of days stored in preferences and
 * upserts them into the local database. Each transaction is linked to a parking zone by its zone
 * number. The constructor installs its own RequestSender delegate, which passes replies to
 * parseJson() and only logs errors. After a committed write, stored transactions are pruned
 * according to preferences, and observers receive TRANSACTION_RELOAD.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.synerex.libs.sys.utils.ObserverHandler;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.synerex.libs.sys.utils.webservice.RequestSender;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.data.Transaction;
import com.garrovik.mobileapp.data.TransactionGson;
import com.garrovik.mobileapp.utils.Preferences;
import com.garrovik.mobileapp.utils.webservice.Updater;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TransactionsUpdater extends Updater {

    public static final String ACTION = "transactions";
    public static final String SIGNAL_RELOAD = "TRANSACTION_RELOAD";
    public static final String DAYS_TAG = "days";

    private Gson gson = new GsonBuilder().create();
    private ObserverHandler sQLiteObserver;
    /**
     * Supplies both the day window sent with each request and the rule used to prune stored
     * transactions.
     */
    private Preferences preferences;
    /**
     * The reply key that holds the list; run() sets it before each request.
     */
    private String currAction;
    private RequestSender.Delegate delegate;

    public TransactionsUpdater(Context context) {
        super(context);
        if (preferences == null) {
            preferences = new Preferences(context);
        }
        initRequester();
        initDelegate();
    }

    /**
     * Called in the constructor after initRequester(). It points requestSender at this delegate,
     * so replies reach parseJson(String).
     */
    private void initDelegate() {
        if (delegate == null) {
            delegate = new RequestSender.Delegate() {
                @Override
                public void requestSenderResult(String result) {
                    try {
                        // Parse and database failures are caught and logged here, so they go no
                        // further than this callback.
                        parseJson(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("com.garrovik.mobileapp", getClass().getName() + " -> requestSenderResult " + e.toString());
                    }
                }

                @Override
                public void requestSenderError(String error) {
                    // Request errors are only logged; there is no retry and no signal.
                    Log.e("com.garrovik.mobileapp", getClass().getName() + " -> requestSenderError " + error);
                }
            };
        }
        requestSender.setDelegate(delegate);
    }

    @Override
    public void run() {
        currAction = ACTION;
        request(ACTION);
    }

    private void request(String action) {
        if (session != null && session.token != null && !session.token.isEmpty()) {
            // The day count is sent as decimal text; for example, 30 becomes "30".
            int days = preferences.getStoringTransaction();
            HashMap<String, String> params = new HashMap<>();
            params.put("action", action);
            params.put("token", session.token);
            params.put(DAYS_TAG, Integer.toString(days));
            String req = RequestManager.getGetRequestFromParams(params);
            requestSender.sendGetRequest(req);
        }
    }

    @Override
    protected void parseJson(String response) throws Exception {
        JSONObject wholeResponse = new JSONObject(response);
        logErrorService(wholeResponse);

        List<TransactionGson> transactions;

        if (wholeResponse.has("result") && wholeResponse.getString("result").compareTo("1") == 0) {

            // The list is read from the key matching the requested action, which is "transactions"
            // for run().
            if (wholeResponse.has(currAction)) {
                String txString = wholeResponse.getString(currAction);
                transactions = parseGson(txString);
                if (transactions != null) {
                    for (TransactionGson tr : transactions) {
                        // All three timestamps go from seconds to milliseconds; for example, 60
                        // becomes 60000.
                        tr.startedAtUtc *= 1000;
                        tr.endedAtUtc *= 1000;
                        tr.datetimeUtc *= 1000;
                    }
                }

                // putToDb returns false for a null or empty list, so in that case there is no
                // pruning and no signal.
                if (putToDb(transactions)) {
                    Transaction.clearStoringByPref(preferences);
                    if (sQLiteObserver == null) {
                        sQLiteObserver = ObserverHandler.getInstance();
                    }
                    sQLiteObserver.notifyObservers(SIGNAL_RELOAD);
                }
            }
        }
    }

    /**
     * Returns null for malformed JSON; putToDb treats that the same as an empty list.
     */
    private List<TransactionGson> parseGson(String jsonString) {
        List<TransactionGson> transactionList = null;
        Type listType = new TypeToken<ArrayList<TransactionGson>>(){}.getType();
        try {
            transactionList = gson.fromJson(jsonString, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("com.garrovik.mobileapp", getClass().getName() + " -> parseJson() JsonSyntaxException " + e.toString());
            return null;
        }

        return transactionList;
    }

    private boolean putToDb(List<TransactionGson> transactions) {
        if (transactions != null && !transactions.isEmpty()) {
            try {
                ActiveAndroid.beginTransaction();

                for (TransactionGson trGson : transactions) {
                    // The first zone with this number is used. With no match, parkingZone stays
                    // null and overwrites any earlier zone link on an existing row.
                    List<ParkingZone> zones = ParkingZone.getByNumber(trGson.zoneNumber, false);
                    ParkingZone parkingZone = null;
                    if (zones != null && !zones.isEmpty()) {
                        parkingZone = zones.get(0);
                    } else if (trGson.type != null &&
                            (trGson.type.compareToIgnoreCase("wallet_parking") == 0
                                    || trGson.type.compareToIgnoreCase("permit_parking") == 0
                                    || trGson.type.compareToIgnoreCase("pass_parking") == 0)) {
                        // parking zone stays unset
                    }
                    // Looking the transaction up by its server id makes a resent transaction
                    // update its row instead of duplicating it.
                    Transaction tr = Transaction.getById(trGson.id);
                    if (tr == null) {
                        tr = new Transaction();
                    }

                    tr.id = trGson.id;
                    tr.uid = trGson.uid;
                    tr.type = trGson.type;
                    tr.datetimeUtc = trGson.datetimeUtc;
                    tr.zoneNumber = trGson.zoneNumber;
                    tr.spaceNumber = trGson.spaceNumber;
                    tr.licensePlate = trGson.licensePlate;
                    // License state comes from a getter on TransactionGson rather than from a
                    // field.
                    tr.licenseState = trGson.getLicenseState();
                    tr.startedAtUtc = trGson.startedAtUtc;
                    tr.endedAtUtc = trGson.endedAtUtc;
                    tr.transactionFee = trGson.transactionFee;
                    tr.parkingFee = trGson.parkingFee;
                    tr.parkingTax = trGson.parkingTax;
                    tr.vendor = trGson.vendor;
                    tr.passTypeName = trGson.passTypeName;
                    tr.total = trGson.total;
                    tr.parkingZone = parkingZone;
                    tr.save();
                }

                ActiveAndroid.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        return false;
    }
}
