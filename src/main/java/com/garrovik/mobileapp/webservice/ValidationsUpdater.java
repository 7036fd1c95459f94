/*
 * Fetches the full set of validations from the web service for the current session and writes them
 * to the local database. run builds a GET request carrying the session token and type "all".
 * parseJson takes the response text, collects new or changed validations and a list of deleted
 * ids, and passes both to putToDb. putToDb applies deletions and upserts in two separate
 * transactions, and each saved validation can change its merchant's type through getMerchantType.
 * When either transaction commits, observers receive SIGNAL_RELOAD.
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
import com.garrovik.mobileapp.data.Merchant;
import com.garrovik.mobileapp.data.Validate;
import com.garrovik.mobileapp.data.ValidateGson;
import com.garrovik.mobileapp.utils.DateFormatter;
import com.garrovik.mobileapp.utils.webservice.Updater;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValidationsUpdater extends Updater {

    public static final String ACTION = "validations";
    public static final String TYPE_TAG = "type";
    public static final String TYPE_ALL = "all";
    public static final String TYPE_VAL = "validations";
    public static final String VALID_ZONES_VAL = "valid_zones";

    /**
     * Message sent to observers after putToDb reports at least one committed change.
     */
    public static final String SIGNAL_RELOAD = "VALIDATION_RELOAD";

    private Gson gson = new GsonBuilder().create();

    private DateFormatter dateFormatter = new DateFormatter();

    /**
     * Fetched from ObserverHandler the first time a database change has to be announced, then
     * reused.
     */
    private ObserverHandler sQLiteObserver;

    public ValidationsUpdater(Context context) {
        super(context);
        initRequester();
    }

    @Override
    public void run() {
        // Nothing is sent unless the inherited session holds a non-empty token.
        if(session != null && session.token != null && !session.token.isEmpty()) {
            HashMap<String, String> requestParams = new HashMap<String, String>();
            String url;
            requestParams.put( "action", ACTION);
            requestParams.put( "token", session.token);
            requestParams.put( TYPE_TAG, TYPE_ALL);

            url = RequestManager.getGetRequestFromParams(requestParams);
            requestSender.sendGetRequest(url);
        }
    }

    @Override
    protected void parseJson(String responseStr) throws Exception {
        JSONObject responseJson = new JSONObject(responseStr);

        logErrorService(responseJson);

        // Only a reply whose result field is the string "1" is applied; any other reply stops here
        // after logErrorService has seen it.
        if(responseJson.has("result") && responseJson.getString("result").compareTo("1") == 0) {

            List<ValidateGson> validates = null;
            List<Integer> deleted = null;

            if (responseJson.has(TYPE_VAL)) {
                JSONArray validationsJson = responseJson.getJSONArray(TYPE_VAL);

                // A missing or empty array leaves validates null, so putToDb skips the upsert
                // transaction.
                if(validationsJson.length() > 0) validates = new ArrayList<ValidateGson>();

                for (int i = 0; i < validationsJson.length(); i++) {
                    JSONObject jObj = validationsJson.getJSONObject(i);
                    ValidateGson validat = gson.fromJson(jObj.toString(), ValidateGson.class);
                    // valid_zones is read with getString, replacing whatever Gson mapped. For
                    // example, an array [3,5] becomes the text "[3,5]", which getMerchantType
                    // later parses back into integers.
                    if (jObj.has(VALID_ZONES_VAL)) validat.validZones = jObj.getString(VALID_ZONES_VAL);
                    validates.add(validat);
                }
            }

            if(responseJson.has("deleted")) {
                String deletedStr = responseJson.getString("deleted");
                // The deleted field is taken as text and parsed by Gson into integer ids. For
                // example, "[4, 9]" gives the list 4, 9.
                Type type = new TypeToken<ArrayList<Integer>>(){}.getType();
                deleted = gson.fromJson(deletedStr,type);
            }

            // Observers are notified only when putToDb reports that a transaction committed.
            if(putToDb(validates, deleted)) {
                if(sQLiteObserver == null) sQLiteObserver = ObserverHandler.getInstance();
                sQLiteObserver.notifyObservers(SIGNAL_RELOAD);
            }
        }
    }

    /**
     * Returns true if either the deletion transaction or the upsert transaction committed. The two
     * are independent, so a failed upsert does not undo deletions that already committed.
     */
    private boolean putToDb(List<ValidateGson> validates, List<Integer> deleted) {
        boolean updated = false;

        if(deleted != null && !deleted.isEmpty()) {
            final String deleteQuery = "DELETE FROM " + Validate.getTableName() + " WHERE id IN (%s)";
            // For example, ids 4 and 9 give the statement DELETE FROM <table> WHERE id IN (4, 9).
            final String deletedStr = TextUtils.join(", ", deleted);
            try {
                ActiveAndroid.beginTransaction();
                SQLiteUtils.execSql(String.format(deleteQuery, deletedStr));
                ActiveAndroid.setTransactionSuccessful();
                updated = true;
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        if(validates != null) {
            try {
                ActiveAndroid.beginTransaction();

                // Any exception inside this loop ends the transaction without
                // setTransactionSuccessful, so every row written in this pass is rolled back and
                // updated stays false for this part.
                for (ValidateGson eachValidate : validates) {
                    Merchant merchant = Merchant.getById(eachValidate.merchantId);

                    // A validation whose merchant is not stored locally is logged and skipped,
                    // never saved.
                    if(merchant == null) {
                        Log.e("com.garrovik.mobileapp", getClass().getName() + " merchant " + eachValidate.merchantId + " NOT FOUND ! ");
                        continue;
                    }

                    Validate validate;

                    // An existing row with the same id is updated in place; otherwise a new row is
                    // created and given the server's id.
                    validate = Validate.getById(eachValidate.id);

                    if(validate == null) {
                        validate = new Validate();
                    }

                    validate.merchant = merchant;
                    validate.merchantId = merchant.id;

                    validate.name = eachValidate.name;
                    validate.faceValueInCents = eachValidate.faceValueInCents;
                    validate.id = eachValidate.id;
                    validate.validZones = eachValidate.validZones;

                    // A date that fails to parse leaves the field as it was, so an existing row
                    // keeps its earlier value.
                    Date date = DateFormatter.getTime(eachValidate.startDate, "yyyy-MM-dd");

                    if(date != null) validate.startDate = date.getTime();

                    date = DateFormatter.getTime(eachValidate.endDate, "yyyy-MM-dd");

                    if(date != null) validate.endDate = date.getTime();

                    // The times use the "HHmm" pattern, for example "0930". The stored value is
                    // the millisecond time of the Date that DateFormatter returns.
                    date = DateFormatter.getTime(eachValidate.from, "HHmm");

                    if(date != null) validate.from = date.getTime();

                    date = DateFormatter.getTime(eachValidate.to, "HHmm");

                    if(date != null) validate.to = date.getTime();

                    validate.save();

                    // The merchant is written only when its computed type code differs from the
                    // stored one.
                    Merchant.EMerchantType merchantTypeToSet = getMerchantType( merchant, eachValidate.validZones);
                    if(merchant.merchantType != merchantTypeToSet.getCode()){
                        merchant.merchantType = merchantTypeToSet.getCode();
                        merchant.save();
                    }
                }

                ActiveAndroid.setTransactionSuccessful();
                updated = true;

            } catch (Exception e) {
                e.printStackTrace();

                Log.e("com.garrovik.mobileapp", e.toString());
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        return updated;
    }

    /**
     * A merchant with no type yet (code 0 or below) becomes VALID if the zone list has at least
     * one entry, otherwise SHOP. A typed merchant becomes SHOP_VALID when the zones contradict its
     * type, that is, SHOP with zones or VALID without; any other typed merchant keeps its current
     * type. Null or unparseable zone text counts as no zones. For example, a SHOP merchant whose
     * validation has zones "[2]" becomes SHOP_VALID.
     */
    private Merchant.EMerchantType getMerchantType(Merchant merchant, String validZones) {
        Merchant.EMerchantType merchantType = Merchant.EMerchantType.getType(merchant.merchantType);
        Type type = new TypeToken<ArrayList<Integer>>() {
        }.getType();

        List<Integer> validZoneIds = null;

        try {
            validZoneIds = gson.fromJson(validZones, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean hasValidations = validZoneIds != null && validZoneIds.size() > 0;

        if (merchant.merchantType <= 0){
            if ( hasValidations ) merchantType = Merchant.EMerchantType.VALID;
            else merchantType = Merchant.EMerchantType.SHOP;
        }
        else {
            if ((hasValidations && merchantType.equals(Merchant.EMerchantType.SHOP)) || (!hasValidations && merchantType.equals(Merchant.EMerchantType.VALID)))
                merchantType = Merchant.EMerchantType.SHOP_VALID;

        }
        return merchantType;
    }

}
