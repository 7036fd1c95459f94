/*
 * Holds one redeem record as Gson reads it from JSON, each field bound to its JSON key through
 * @SerializedName. The license state is kept private and read through getState, which turns a
 * missing value into an empty string.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

public class RedeemGson {

    @SerializedName("id")
    public int id;
    @SerializedName("user_id")
    public int userId;
    @SerializedName("type")
    public String type;
    @SerializedName("space_number")
    public String spaceNumber;
    @SerializedName("zone_number")
    public String zoneNumber;
    @SerializedName("license_plate")
    public String licensePlate;
    /**
     * Gson fills this private field directly by reflection, not through setState, so a JSON null
     * or the text "null" stays in the field until getState runs.
     */
    @SerializedName("license_state")
    private String state;
    @SerializedName("started_at_utc")
    public long startedAtUtc;
    @SerializedName("ended_at_utc")
    public long endedAtUtc;
    @SerializedName("cycles")
    public int cycles;
    @SerializedName("barcode")
    public String barcode;
    @SerializedName("parking_fee")
    public int parkingFee;
    @SerializedName("parking_tax")
    public int parkingTax;
    @SerializedName("transaction_fee")
    public int transactionFee;
    @SerializedName("discount")
    public int discount;
    @SerializedName("total")
    public int total;
    @SerializedName("validation")
    public String validation;

    public void setState(String value){
        this.state = value;
    }
    /**
     * Null or the text "null" in any letter case, for example "NULL", is replaced by "" and
     * written back, so every later read also returns "".
     */
    public String getState(){
        if(this.state == null || this.state.compareToIgnoreCase("null") == 0){
            this.state = "";
        }
        return this.state;
    }
}
