/*
 * Gson holder for one past parking session. The session id goes into uid, and the fee and tax keys
 * fill parkingFee and parkingTax.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

public class ParkingHistoryGson {
    @SerializedName("parking_session")
    public int uid;

    @SerializedName("zone_number")
    public String zoneNumber;

    @SerializedName("space_number")
    public String spaceNumber;

    @SerializedName("license_plate")
    public String licensePlate;

    @SerializedName("license_state")
    private String licenseState;

    @SerializedName("started_at_utc")
    public long startedAtUtc;

    @SerializedName("ended_at_utc")
    public long endedAtUtc;

    @SerializedName("fee")
    public int parkingFee;

    @SerializedName("transaction_fee")
    public int transactionFee;

    @SerializedName("tax")
    public int parkingTax;

    @SerializedName("type")
    public String type;

    public void setState(String licenseState){
        this.licenseState = licenseState;
    }
    public String getLicenseState(){
        // Turns null or "null" in any letter case into an empty string, stores it and returns it,
        // so callers never get null.
        if(licenseState == null || licenseState.compareToIgnoreCase("null") == 0)
            licenseState = "";
        return licenseState;
    }
}
