/*
 * Fetches the parking rate list from the server and mirrors it into the local database. run()
 * sends a GET request with the session token, and parseJson() reads the reply. When "result" is
 * "1", parseJson() reads each rate with Gson and reads the list of deleted rate ids, then hands
 * both to putToDb(). putToDb() runs the deletes and the upserts in two separate database
 * transactions. If either transaction commits, every observer registered with ObserverHandler
 * receives SIGNAL_RELOAD.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.util.SQLiteUtils;
import com.synerex.libs.sys.utils.ObserverHandler;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garrovik.mobileapp.data.Rate;
import com.garrovik.mobileapp.data.RateGson;
import com.garrovik.mobileapp.data.RateItem;
import com.garrovik.mobileapp.utils.webservice.Updater;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RatesUpdater extends Updater {

    public static final String ACTION = "rates";
    public static final String SIGNAL_RELOAD = "RATES_RELOAD";
    public static final String VARIETY_TAG = "variety";
    public static final String AVAILABLE_DAYS_TAG = "available_days";

    /**
     * Default Gson instance, used both for single rate objects and for the deleted-id list.
     */
    private Gson gson = new GsonBuilder().create();
    /**
     * Fetched lazily on the first successful write, then reused for later notifications.
     */
    private ObserverHandler sQLiteObserver;
    private SimpleDateFormat dateFormatter;

    public RatesUpdater(Context context) {
        super(context);
        initRequester();
        // The fixed Locale.US keeps the parsing of effective and expiry dates independent of the
        // device locale; parsed dates land at midnight in the device's default time zone.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @Override
    public void run() {
        // Without a non-empty token nothing is sent, and run() returns silently.
        if (session != null && session.token != null && !session.token.isEmpty()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("action", ACTION);
            params.put("token", session.token);
            String req = RequestManager.getGetRequestFromParams(params);
            requestSender.sendGetRequest(req);
        }
    }

    @Override
    protected void parseJson(String response) throws Exception {
        JSONObject wholeResponse = new JSONObject(response);
        logErrorService(wholeResponse);

        List<RateGson> rateList;
        List<Integer> deletedRates = null;

        // Any reply other than the exact string "1" leaves the database untouched and sends no
        // signal.
        if (wholeResponse.has("result") && wholeResponse.getString("result").compareTo("1") == 0) {
            // rateList is non-null from here on, so putToDb always runs its upsert branch; even an
            // empty "rates" array commits an empty transaction and triggers SIGNAL_RELOAD.
            rateList = new ArrayList<>();

            if (wholeResponse.has("rates")) {
                JSONArray rateArray = wholeResponse.getJSONArray("rates");
                for (int i = 0; i < rateArray.length(); i++) {
                    JSONObject json = rateArray.getJSONObject(i);
                    RateGson rate = gson.fromJson(json.toString(), RateGson.class);
                    // These two values are read straight from the JSON object and overwrite
                    // whatever Gson set. getString throws if either key is missing, which aborts
                    // parsing of the whole reply before anything is written.
                    rate.availableDays = json.getString(AVAILABLE_DAYS_TAG);
                    rate.varietyPrice = json.getString(VARIETY_TAG);
                    rateList.add(rate);
                }
            }
            if (wholeResponse.has("deleted")) {
                // The value's text is parsed by Gson into an integer list; for example "[3, 7]"
                // gives ids 3 and 7.
                String del = wholeResponse.getString("deleted");
                Type listType = new TypeToken<ArrayList<Integer>>(){}.getType();
                deletedRates = gson.fromJson(del, listType);
            }

            if (putToDb(rateList, deletedRates)) {
                if (sQLiteObserver == null) {
                    sQLiteObserver = ObserverHandler.getInstance();
                }
                sQLiteObserver.notifyObservers(SIGNAL_RELOAD);
            }
        }
    }


    /**
     * Returns true if at least one of the two transactions committed. A failed delete does not
     * stop the upserts from running.
     */
    private boolean putToDb(List<RateGson> rateList, List<Integer> deletedRates) {
        boolean result = false;
        if (deletedRates != null && !deletedRates.isEmpty()) {
            // The ids are joined as "3, 7" and substituted for %s in the IN clause of both DELETE
            // statements.
            String ratesToDelete = TextUtils.join(", ", deletedRates);
            String deleteRateItemSQL = String.format(sqlDeleteItemsRates(), ratesToDelete);
            String deleteRatesSQL = String.format(sqlDeleteRates(), ratesToDelete);
            try {
                ActiveAndroid.beginTransaction();
                // Items are deleted first because their subquery joins through the Rates rows; if
                // the rates were removed first, the join would match nothing and the item rows
                // would remain.
                SQLiteUtils.execSql(deleteRateItemSQL);
                SQLiteUtils.execSql(deleteRatesSQL);
                ActiveAndroid.setTransactionSuccessful();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        if (rateList != null) {
            try {
                ActiveAndroid.beginTransaction();
                for (RateGson rGson : rateList) {
                    // Looking the rate up by its server id makes a resent rate update its existing
                    // row instead of adding a duplicate.
                    Rate rate = Rate.getById(rGson.id);
                    if (rate == null) {
                        rate = new Rate();
                    }
                    rate.id = rGson.id;
                    rate.type = rGson.type;
                    rate.parkingZoneAmount = rGson.parkingZoneAmount;
                    rate.name = rGson.name;
                    rate.from = rGson.from;
                    rate.to = rGson.to;
                    rate.availableDays = rGson.availableDays;
                    rate.calcInterval = rGson.calcInterval;
                    rate.stopAtHour = rGson.stopAtHour;
                    rate.price = rGson.price;
                    rate.variety = rGson.varietyPrice;
                    rate.description = rGson.description;
                    rate.maxDays = rGson.maxDays;
                    rate.maxHours = rGson.maxHours;
                    rate.dailyPrice = rGson.dailyPrice;
                    try {
                        // A null or empty date string leaves the stored value as it was, or unset
                        // for a new row. Parsed dates are stored as epoch milliseconds.
                        if (rGson.effectiveDate != null && !rGson.effectiveDate.isEmpty()) {
                            rate.effectiveDate = dateFormatter.parse(rGson.effectiveDate).getTime();
                        }
                        if (rGson.expiryDate != null && !rGson.expiryDate.isEmpty()) {
                            rate.expiryDate = dateFormatter.parse(rGson.expiryDate).getTime();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    rate.save();
                }
                ActiveAndroid.setTransactionSuccessful();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("com.garrovik.mobileapp", e.toString());
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        return result;
    }

    /**
     * Selects the RateItem rows whose "rate" column points at a Rates row (_id) whose server id is
     * in the list, and deletes them.
     */
    private String sqlDeleteItemsRates() {
        return  "DELETE FROM " + RateItem.getTableName() +
                " WHERE " + RateItem.getTableName() + "._id IN (SELECT " +
                RateItem.getTableName() + "._id FROM " +
                RateItem.getTableName() + " INNER JOIN " + Rate.getTableName() + " ON " + RateItem.getTableName() + ".rate = " + Rate.getTableName() + "._id WHERE " +
                                            "Rates.id IN (%s))";
    }
    private String sqlDeleteRates() {
        return  "DELETE FROM " + Rate.getTableName() +
                " WHERE id IN (%s)";
    }
}
