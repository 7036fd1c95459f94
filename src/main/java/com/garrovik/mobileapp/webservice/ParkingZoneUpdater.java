/*
 * Fetches parking zones from the server and mirrors them into the local ActiveAndroid database.
 * run() sends a GET with the session token. parseJson() checks the "result" flag, decodes the zone
 * list and the server ids of deleted zones, and passes both to putToDb(). putToDb() deletes,
 * inserts or updates zones and links their rates inside transactions. When it reports a change,
 * ObserverHandler observers receive SIGNAL_RELOAD, and zone logos are fetched into the images
 * storage folder.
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.data.ParkingZoneGson;
import com.garrovik.mobileapp.data.Rate;
import com.garrovik.mobileapp.data.RateItem;
import com.garrovik.mobileapp.data.Transaction;
import com.garrovik.mobileapp.utils.data.DatabaseUtil;
import com.garrovik.mobileapp.utils.webservice.Updater;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Parking zone updater. Implements parking zone data exchange with the server
 */
public class ParkingZoneUpdater extends Updater {
    /**
     * These values are sent as "action", "with_sub_zones" and "short_format" on each run.
     */
    public static final String ACTION = "parking_zones_info";
    public static final String WITH_SUB_ZONES_TAG = "with_sub_zones";
    public static final String WITH_SUB_ZONES_VAL = "0";
    public static final String SHORT_FORMAT_TAG = "short_format";
    public static final String SHORT_FORMAT_VAL = "false";

    /**
     * Message passed to ObserverHandler observers after the local zone tables change.
     */
    public static final String SIGNAL_RELOAD = "PARKING_ZONES_RELOAD";

    private DatabaseUtil databaseUtil;
    private String imagesStorage;

    private Gson gson;
    /**
     * Obtained on first use, when the first change is reported.
     */
    private ObserverHandler sQLiteObserver;

    public ParkingZoneUpdater(Context context) {
        super(context);
        databaseUtil = new DatabaseUtil(context);
        imagesStorage = databaseUtil.getImagesStorage();

        gson = new GsonBuilder().create();
        initRequester();
    }

    @Override
    public void run() {
        // Does nothing without a session token held by the inherited session field.
        if (session == null || session.token == null || session.token.isEmpty()) {
            return;
        }
        Log.d("DEBUG", "ParkingZoneUpdater->Run");
        HashMap<String, String> params = new HashMap<>();
        params.put("action", ParkingZoneUpdater.ACTION);
        params.put("token", session.token);
        params.put("with_sub_zones", ParkingZoneUpdater.WITH_SUB_ZONES_VAL);
        params.put("short_format", ParkingZoneUpdater.SHORT_FORMAT_VAL);
        // The keys here are literals equal to the *_TAG constants above.
        requestSender.sendGetRequest(RequestManager.getGetRequestFromParams(params));
    }

    @Override
    protected void parseJson(String responseText) throws Exception {
        JSONObject json = new JSONObject(responseText);
        // Called before the result check, so error replies also reach logErrorService.
        logErrorService(json);
        // The result must be exactly the string "1"; otherwise nothing is stored and no signal is
        // sent.
        if (!json.has("result") || (json.getString("result").compareTo("1") != 0)) {
            return;
        }

        List<ParkingZoneGson> objItemsList = null;
        List<Integer> deletedItemsList = null;
        if (json.has(ACTION)) {
            String zones = json.getString(ACTION);
            // A malformed zone list is logged and objItemsList stays null, so the deletions below
            // are still applied.
            try {
                Type typeToken = new TypeToken<ArrayList<ParkingZoneGson>>() {
                }.getType();
                objItemsList = gson.fromJson(zones, typeToken);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("com.garrovik.mobileapp", getClass().getName() + " -> parseJson() JsonSyntaxException " + e.toString());
            }
        }
        if (json.has("deleted")) {
            String deleted = json.getString("deleted");
            Type typeToken = new TypeToken<ArrayList<Integer>>() {
            }.getType();
            // This parse has no catch, so a malformed "deleted" value throws out of parseJson()
            // before the database is touched.
            deletedItemsList = gson.fromJson(deleted, typeToken);
        }
        // The reload signal goes out only when putToDb() reports a change.
        if (putToDb(objItemsList, deletedItemsList)) {
            if (sQLiteObserver == null) {
                sQLiteObserver = ObserverHandler.getInstance();
            }
            sQLiteObserver.notifyObservers(SIGNAL_RELOAD);
        }
    }

    /**
     * Returns true if the deletion transaction committed or the zone update committed. When the
     * deletion succeeds and the update then fails, the result stays true from the deletion step.
     */
    private boolean putToDb(List<ParkingZoneGson> itemsList, List<Integer> deleted) {
        boolean hasChanges = false;
        if (deleted != null && !deleted.isEmpty()) {
            // Server ids are joined into the SQL lists, for example [4, 9] becomes "4, 9" and
            // replaces each %s below.
            String idStr = TextUtils.join(", ", deleted);

            // Transactions and rate items reference zones by their local _id, while the list holds
            // server ids, so these deletes join through the zone table. They run before the zone
            // delete, because that join finds nothing once the zone rows are gone.
            String sqlTransaction = "DELETE FROM " + Transaction.getTableName()
                    + " WHERE " + Transaction.getTableName() + "._id IN (SELECT " + Transaction.getTableName() + "._id FROM " + Transaction.getTableName() +
                    " INNER JOIN " + ParkingZone.getTableName() + " ON " + Transaction.getTableName() + ".parking_zone = " + ParkingZone.getTableName() + "._id" +
                    " WHERE " + ParkingZone.getTableName() + ".id IN (%s))";

            String sqlRateItems = "DELETE FROM " + RateItem.getTableName()
                    + " WHERE " + RateItem.getTableName() + "._id IN (SELECT " + RateItem.getTableName() + "._id FROM " + RateItem.getTableName() +
                    " INNER JOIN " + ParkingZone.getTableName() + " ON " + RateItem.getTableName() + ".parking_zone = " + ParkingZone.getTableName() + "._id" +
                    " WHERE " + ParkingZone.getTableName() + ".id IN (%s))";

            String sqlParkingZones = "DELETE FROM " + ParkingZone.getTableName() + " WHERE id IN (%s)";
            hasChanges = true;
            try {
                // All three deletes share one transaction; if any fails, none is kept and
                // hasChanges returns to false.
                ActiveAndroid.beginTransaction();
                SQLiteUtils.execSql(String.format(sqlTransaction, idStr));
                SQLiteUtils.execSql(String.format(sqlRateItems, idStr));
                SQLiteUtils.execSql(String.format(sqlParkingZones, idStr));
                ActiveAndroid.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                hasChanges = false;
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        if (itemsList != null) {
            try {
                ActiveAndroid.beginTransaction();

                Map<String, String> imgUrls = new HashMap<>();
                for (ParkingZoneGson itemGson : itemsList) {
                    // Looked up by server id, so an existing row is updated and an unknown id gets
                    // a new row.
                    ParkingZone parkingZone = ParkingZone.getById(itemGson.id);
                    if (parkingZone == null) {
                        parkingZone = new ParkingZone();
                    }
                    parkingZone.id = itemGson.id;
                    parkingZone.number = itemGson.number;
                    parkingZone.payType = itemGson.payType;
                    // isByPlate is true for any nonzero spaceNumberOptional.
                    parkingZone.isByPlate = itemGson.spaceNumberOptional != 0;
                    parkingZone.subZonesCount = itemGson.subZonesCount;
                    parkingZone.spacesCount = itemGson.spacesCount;
                    parkingZone.freeSpacesCount = itemGson.freeSpacesCount;
                    parkingZone.description = itemGson.description;
                    parkingZone.latitude = itemGson.latitude;
                    parkingZone.longitude = itemGson.longitude;
                    parkingZone.address = itemGson.address;
                    parkingZone.city = itemGson.city;
                    parkingZone.state = itemGson.state;
                    parkingZone.zipcode = itemGson.zipcode;
                    parkingZone.country = itemGson.country;
                    parkingZone.phone = itemGson.phone;
                    parkingZone.name = itemGson.name;
                    parkingZone.logoUrl = itemGson.logoUrl;

                    parkingZone.kind = itemGson.kind;
                    parkingZone.welcome = itemGson.welcome;
                    parkingZone.rateDescription = itemGson.rateDescription;
                    parkingZone.hideFromSearch = itemGson.hideFromSearch;

                    parkingZone.enableSpaceBasedRates = itemGson.enableSpaceBasedRates;
                    parkingZone.transactionFeeType = itemGson.transactionFeeType;

                    // Both direct and wallet above zero gives ALL, and only wallet gives WALLET.
                    // Any other case gives DIRECT, including both being zero.
                    if (itemGson.direct > 0 && itemGson.wallet > 0) {
                        parkingZone.setPaymentSource(ParkingZone.EPaymentSource.ALL.getCode());
                    } else if (itemGson.wallet > 0) {
                        parkingZone.setPaymentSource(ParkingZone.EPaymentSource.WALLET.getCode());
                    } else {
                        parkingZone.setPaymentSource(ParkingZone.EPaymentSource.DIRECT.getCode());
                    }

                    // Saved before the rate loop, so each new RateItem can reference the stored
                    // zone.
                    parkingZone.save();

                    // Rate ids without a local Rate are skipped. Links are only added, never
                    // removed. When the rates list is null or empty, is24Hours keeps its old
                    // value.
                    if (itemGson.rates != null && !itemGson.rates.isEmpty()) {
                        boolean has24Hours = false;
                        for (int rId : itemGson.rates) {
                            Rate rate = Rate.getById(rId);
                            if (rate != null) {
                                RateItem rateItem = RateItem.getByRateParkingZone(rate, parkingZone);
                                if (rateItem == null) {
                                    rateItem = new RateItem();
                                    rateItem.parkingZone = parkingZone;
                                    rateItem.rate = rate;
                                    rateItem.save();
                                }
                                // For example, from 0 to 2359 gives 2359 and sets the flag; from
                                // 800 to 2000 gives 1200 and does not.
                                if ((rate.to - rate.from) >= 2359) {
                                    has24Hours = true;
                                }
                            }
                        }
                        // A second save happens only when the flag actually changes.
                        if (parkingZone.is24Hours != has24Hours) {
                            parkingZone.is24Hours = has24Hours;
                            parkingZone.save();
                        }
                    }
                    // Each logo URL is keyed by its target file path, built from the zone id, for
                    // the download after commit.
                    if (imagesStorage != null && databaseUtil != null && parkingZone.logoUrl != null && !parkingZone.logoUrl.isEmpty()) {
                        imgUrls.put(databaseUtil.getImagesStorage() + File.separator + DatabaseUtil.getFileNameById("ParkingZones", parkingZone.id), parkingZone.logoUrl);
                    }
                }
                // One transaction covers the whole batch, so an exception on any zone rolls back
                // every zone in this reply.
                ActiveAndroid.setTransactionSuccessful();
                hasChanges = true;
                // Runs before endTransaction in the finally block. Because the transaction is
                // already marked successful, an exception here is only logged and the zone rows
                // still commit.
                BitmapTools.urlToFile(imgUrls);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("com.garrovik.mobileapp", e.toString());
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        return hasChanges;
    }
}
