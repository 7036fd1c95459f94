/*
 * Gson model of one active parking session from the server. getCurrentParkingFromJson decodes a
 * JSON array and rescales its times, and getCurrentParkingHash indexes the result by session id
 * for ActiveParkingController. equals decides whether a refreshed entry counts as changed. State
 * reads go through getState, which turns a missing value into an empty string.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActiveParkingGson {
    public static final String PREPAY_TYPE = "PrePayUsage";
    public static final String CONTRACT_PASS_TYPE = "ContractPassUsage";
    public static final String DIRECT_TYPE = "DirectUsage";
    @SerializedName("zone_number")
    public String zoneNumber;
    @SerializedName("space_number")
    public String spaceNumber;
    @SerializedName("parking_session")
    public int parkingSession;
    @SerializedName("type")
    public String type;

    @SerializedName("license_plate")
    public String licensePlate;
    /**
     * Private, so reads go through getState and its normalisation.
     */
    @SerializedName("license_state")
    private String state;
    @SerializedName("started_at_utc")
    public long startedAtUtc;
    @SerializedName("ended_at_utc")
    public long endedAtUtc;
    @SerializedName("parking_fee")
    public int parkingFee;
    @SerializedName("transaction_fee")
    public int transactionFee;
    @SerializedName("parking_tax")
    public int parkingTax;
    @SerializedName("total")
    public int total;
    @SerializedName("barcode")
    public String barcode;
    @SerializedName("barcode_image_url")
    public String barcodeImageUrl;

    @Override
    public boolean equals(Object obj) {
        if(obj == null)
            return false;
        if(obj == this)
            return true;
        if(!(obj instanceof ActiveParkingGson))
            return false;
        ActiveParkingGson other = (ActiveParkingGson)obj;
        if(other.parkingSession != parkingSession ||
                (other.type != null && other.type.compareTo(type) != 0) || (type != null && type.compareTo(other.type) != 0) ||
                (other.zoneNumber != null && other.zoneNumber.compareTo(zoneNumber) != 0) || (zoneNumber != null && zoneNumber.compareTo(other.zoneNumber) != 0) ||
                (other.spaceNumber != null && other.spaceNumber.compareTo(spaceNumber) != 0) || (spaceNumber != null && spaceNumber.compareTo(other.spaceNumber) != 0) ||
                (other.licensePlate != null && other.licensePlate.compareTo(licensePlate) != 0) || (licensePlate != null && licensePlate.compareTo(other.licensePlate) != 0) ||
                (other.getState() != null && other.getState().compareTo(getState()) != 0) || (getState() != null && getState().compareTo(other.getState()) != 0) ||
                (other.startedAtUtc != startedAtUtc) || (other.endedAtUtc != endedAtUtc) )
            return false;
        return true;
    }

    /**
     * Returns null when parsing throws or yields no list. The exception is printed and not
     * rethrown.
     */
    public static List<ActiveParkingGson> getCurrentParkingFromJson(String json){
        Gson mGson = new GsonBuilder().create();
        Type collectionTypeCards = new TypeToken<ArrayList<ActiveParkingGson>>(){}.getType();

        List<ActiveParkingGson> ret = null;
        try {
            ret = mGson.fromJson(json, collectionTypeCards);
        } catch (Exception e){
            e.printStackTrace();
        }

        if(ret != null && !ret.isEmpty()){
            // Server returns time value in the seconds
            // We need convert it to the milliseconds
            // here.
            for(ActiveParkingGson item: ret){
                // For example, 90 becomes 90000.
                item.startedAtUtc *= 1000;
                item.endedAtUtc *= 1000;
            }
        }

        return ret;
    }
    /**
     * Keys by parkingSession, so a later item with the same session replaces the earlier one. A
     * null list gives null; an empty list gives an empty map.
     */
    public static HashMap<Integer,ActiveParkingGson> getCurrentParkingHash(List<ActiveParkingGson> items){
        HashMap<Integer,ActiveParkingGson> map = null;

        if(items != null) {
            map = new HashMap<>();
            for (ActiveParkingGson parking : items) {
                map.put(parking.parkingSession, parking);
            }
        }
        return map;
    }

    public void setState(String value){
        state = value;
    }

    public String getState(){
        // Stores an empty string in place of null or "null" in any letter case before returning
        // it. So equals and the licenseState saved by the controller never get null.
        if(state == null || state.compareToIgnoreCase("null") == 0)
            state = "";
        return state;
    }
}
