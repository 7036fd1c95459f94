/*
 * Holds one transaction as Gson reads it from JSON, with most of the Transaction table's columns.
 * It can also be filled from a ParkingHistoryGson through cloneFromHistory. The license state is
 * private and read through getLicenseState, which turns a missing value into an empty string.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

public class TransactionGson {

    @SerializedName("id")
    public int id;
    @SerializedName("uid")
    public int uid;

    @SerializedName("vendor")
    public String vendor;

    @SerializedName("license_plate")
    public String licensePlate;
    @SerializedName("license_state")
    private String licenseState;
    @SerializedName("space_number")
    public String spaceNumber;
    @SerializedName("zone_number")
    public String zoneNumber;

    @SerializedName("type")
    public String type;
    @SerializedName("started_at_utc")
    public long startedAtUtc;
    @SerializedName("ended_at_utc")
    public long endedAtUtc;
    @SerializedName("transaction_fee")
    public int transactionFee;
    @SerializedName("parking_tax")
    public int parkingTax;
    @SerializedName("parking_fee")
    public int parkingFee;
    @SerializedName("total")
    public int total;
    @SerializedName("datetime_utc")
    public long datetimeUtc;
    @SerializedName("pass_type_name")
    public String passTypeName;


    public void setState(String value){
        this.licenseState = value;
    }
    /**
     * Null or the text "null" in any letter case becomes "" and is written back, so later reads
     * return "" too.
     */
    public String getLicenseState(){
        if(this.licenseState == null || this.licenseState.compareToIgnoreCase("null") == 0){
            this.licenseState = "";
        }
        return this.licenseState;
    }

    /**
     * Clone some parameters from "ParkingHistoryGson" gson transaction to store into local store.
     * !!!Note: Some fields may not suit from parking history!!!
     * @param history - History transaction to store.
     */
    public void cloneFromHistory(ParkingHistoryGson history){

        // A null history leaves every field as it was.
        if(history != null){

            // vendor, id and total are reset instead of copied: id becomes -1 and total becomes 0.
            // parkingTax and passTypeName are not touched and keep whatever they held before.
            this.vendor = null;
            this.id = -1;
            this.total = 0;

            // The start time doubles as datetimeUtc, so a cloned entry sorts and ages by when the
            // parking began.
            this.datetimeUtc = history.startedAtUtc; // Set date for ordering
            this.startedAtUtc = history.startedAtUtc;
            this.endedAtUtc = history.endedAtUtc;
            this.licensePlate = history.licensePlate;
            this.licenseState = history.getLicenseState();
            this.parkingFee = history.parkingFee;
            this.spaceNumber = history.spaceNumber;
            this.transactionFee = history.transactionFee;
            this.type = history.type;
            this.uid = history.uid;
            this.zoneNumber = history.zoneNumber;
        }
    }
}
