/*
 * Syncs merchant organizations from the service into the local ActiveAndroid tables. run()
 * requests the short-format list filtered to type Merchant, and parseJson reads the merchants
 * array and the deleted-id array. putToDb then applies the deletions, upserts each merchant with
 * coordinates looked up through the geocoder, queues logo downloads and reports whether anything
 * was written. The VALIDATION_RELOAD signal fires only then.
 */
package com.garrovik.mobileapp.webservice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.util.SQLiteUtils;
import com.synerex.libs.sys.utils.BitmapTools;
import com.synerex.libs.sys.utils.ObserverHandler;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.google.code.geocoder.Geocoder;
import com.google.code.geocoder.GeocoderRequestBuilder;
import com.google.code.geocoder.model.GeocodeResponse;
import com.google.code.geocoder.model.GeocoderGeometry;
import com.google.code.geocoder.model.GeocoderRequest;
import com.google.code.geocoder.model.GeocoderResult;
import com.google.code.geocoder.model.GeocoderStatus;
import com.google.code.geocoder.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garrovik.mobileapp.data.Merchant;
import com.garrovik.mobileapp.data.MerchantGson;
import com.garrovik.mobileapp.data.Validate;
import com.garrovik.mobileapp.utils.data.DatabaseUtil;
import com.garrovik.mobileapp.utils.webservice.Updater;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MerchantUpdater extends Updater {

    public final static String ACTION = "organizations";
    public final static String SHORT_FORMAT_TAG = "short_format";
    public final static String FILTER_BY_TYPE_TAG = "filter_by_type";
    public final static String FILTER_BY_TYPE_VAL = "Merchant";
    public final static String SHORT_FORMAT_VAL = "true";
    /**
     * Read once from DatabaseUtil at construction; a null value means no logo is ever queued.
     */
    private String imagesStorage;
    private DatabaseUtil databaseUtil;
    private Gson gson;
    /**
     * The geocoder objects are created lazily in putToDb and kept across calls; the request and
     * response fields are overwritten for each merchant.
     */
    private GeocoderRequestBuilder geocoderBuilder;
    private GeocoderRequest geocoderRequest;
    private GeocodeResponse geocoderResponse;
    private Geocoder geocoder;

    public MerchantUpdater(Context context) {
        super(context);
        gson = new GsonBuilder().create();

        databaseUtil = new DatabaseUtil(context);
        imagesStorage = databaseUtil.getImagesStorage();
        initRequester();
    }

    /**
     * Skips the request while the session has no token.
     */
    @Override
    public void run() {
        if (session != null && session.token != null
                && !session.token.isEmpty()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", ACTION);
            params.put("token", session.token);
            params.put(SHORT_FORMAT_TAG, SHORT_FORMAT_VAL);
            params.put(FILTER_BY_TYPE_TAG, FILTER_BY_TYPE_VAL);

            String request = RequestManager.getGetRequestFromParams(params);
            requestSender.sendGetRequest(request);
        }
    }

    /**
     * Only a "result" of "1" leads to any database work. A merchant array that fails to parse is
     * logged and treated as absent, so deletions still apply. A deleted-id array that fails to
     * parse throws out to the delegate, and nothing is written.
     */
    @Override
    protected void parseJson(String jsonStr) throws Exception {
        List<MerchantGson> merchants = null;
        List<Integer> deletedIds = null;
        JSONObject fullJSON = new JSONObject(jsonStr);
        logErrorService(fullJSON);

        boolean result = false;

        if (fullJSON.has("result")) {
            String resultStr = fullJSON.getString("result");
            result = resultStr.compareTo("1") == 0;
        }

        if (result) {
            if (fullJSON.has(ACTION)) {
                String merchJSON = fullJSON.getString(ACTION);
                Type collectionType = new TypeToken<ArrayList<MerchantGson>>() {
                }.getType();
                try {
                    merchants = gson.fromJson(merchJSON, collectionType);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("com.garrovik.mobileapp", getClass().getName() + " -> parseJson() JsonSyntaxException " + e.toString());
                    merchants = null;
                }
            }
            if (fullJSON.has(DELETED_TAG)) {
                String delJSON = fullJSON.getString(DELETED_TAG);
                Type collectionType = new TypeToken<ArrayList<Integer>>() {
                }.getType();
                deletedIds = gson.fromJson(delJSON, collectionType);
            }
            if (putToDb(merchants, deletedIds)) {
                ObserverHandler.getInstance().notifyObservers(
                        "VALIDATION_RELOAD");
            }
        }

    }

    /**
     * Returns true when either transaction commits. That includes an empty merchant list, which
     * writes nothing but still counts as updated.
     */
    private boolean putToDb(List<MerchantGson> merchants, List<Integer> deletedIds) {
        boolean dataUpdated = false;
        if (deletedIds != null && !deletedIds.isEmpty()) {
            // The ids are joined into a SQL IN list: deleted ids 4 and 7 become "4, 7", so both
            // statements end with id IN (4, 7).
            String idStr = TextUtils.join(", ", deletedIds);
            // Validate rows point at a merchant's local _id, while deletions match the server id
            // column. The validations are therefore found through a join and removed before their
            // merchants, because once the merchant rows are gone the join can no longer find them.
            String delValidSql = "DELETE FROM " + Validate.getTableName() +
                    " WHERE " + Validate.getTableName() + "._id IN (SELECT " + Validate.getTableName() + "._id FROM " +
                    Validate.getTableName() + " INNER JOIN " + Merchant.getTableName() + " ON " +
                    Validate.getTableName() + ".merchant = " + Merchant.getTableName() + "._id " +
                    "WHERE " + Merchant.getTableName() + ".id IN (%s))";
            String delMerchSql = "DELETE FROM " + Merchant.getTableName() + " WHERE id IN (%s)";

            // Both deletes share one transaction, so a failure in either rolls both back and
            // leaves dataUpdated false.
            try {
                ActiveAndroid.beginTransaction();
                SQLiteUtils.execSql(String.format(delValidSql, idStr));
                SQLiteUtils.execSql(String.format(delMerchSql, idStr));
                ActiveAndroid.setTransactionSuccessful();
                dataUpdated = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        if (merchants != null) {
            try {
                // All merchant saves share one transaction, so an exception before
                // setTransactionSuccessful rolls every save back.
                ActiveAndroid.beginTransaction();
                Merchant merchant = null;

                Map<String, String> imageUrls = new HashMap<String, String>();
                GeocoderGeometry geocoderGeometry;

                for (MerchantGson m : merchants) {
                    // A merchant already stored under m.id is updated in place; otherwise a new
                    // one is created.
                    merchant = Merchant.getById(m.id);

                    if (merchant == null) {
                        merchant = new Merchant();
                    }
                    merchant.id = m.id;
                    merchant.type = m.type;
                    merchant.name = m.name;
                    merchant.address = m.address;
                    merchant.city = m.city;
                    merchant.state = m.state;
                    merchant.zipcode = m.zipcode;
                    merchant.phone = m.phone;
                    merchant.logoUrl = m.logoUrl;
                    merchant.welcome = m.welcome;
                    
                    if (geocoderBuilder == null) {
                        geocoderBuilder = new GeocoderRequestBuilder();
                    }
                    if (geocoder == null) {
                        geocoder = new Geocoder();
                    }
                    // A null or empty address skips the lookup. Any geocoder failure is printed
                    // and ignored, so the merchant is still saved with whatever coordinates it
                    // already had. Only the first result's location is used.
                    if (m.address != null && m.address.length() > 0) {
                        try {
                            geocoderResponse = null;
                            geocoderRequest = geocoderBuilder
                                    .setAddress(m.address).setLanguage("en")
                                    .getGeocoderRequest();
                            geocoderResponse = geocoder
                                    .geocode(geocoderRequest);
                            
                            if (geocoderResponse != null
                                    && geocoderResponse.getStatus() == GeocoderStatus.OK) {
                                List<GeocoderResult> geocoderResults = geocoderResponse.getResults();

                                if (geocoderResults != null && geocoderResults.size() > 0) {                                	
                                    geocoderGeometry = geocoderResults.get(0).getGeometry();
                                    if (geocoderGeometry != null) {
                                        LatLng latLng = geocoderGeometry.getLocation();
                                        if (latLng != null) {
                                            merchant.latitude = latLng.getLat().doubleValue();
                                            merchant.longitude = latLng.getLng().doubleValue();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    merchant.save();

                    // The logo is queued under a path built from the images storage directory and
                    // the file name DatabaseUtil derives from "Merchants" and the merchant id. The
                    // map is keyed by that path, with the logo URL as the value.
                    if (imagesStorage != null && databaseUtil != null
                            && merchant.logoUrl != null && !merchant.logoUrl.isEmpty()) {
                        imageUrls.put(
                                databaseUtil.getImagesStorage() + File.separator
                                        + DatabaseUtil.getFileNameById(
                                        "Merchants",
                                        merchant.id), merchant.logoUrl);
                    }

                }
                // The transaction is marked successful before the logos download. A download
                // exception is logged, but the saves still commit when endTransaction runs and
                // dataUpdated stays true.
                ActiveAndroid.setTransactionSuccessful();
                dataUpdated = true;
                BitmapTools.urlToFile(imageUrls);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("com.garrovik.mobileapp", e.toString());
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        return dataUpdated;
    }

}
