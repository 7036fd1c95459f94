/*
 * Holds the response of a parking start or stop as Gson reads it, with amounts and times arriving
 * as strings. Extra fields with no @SerializedName hold converted values. fillIntervalsToLong must
 * be called with the date pattern the times use before startedAtLong or endedAtLong are read.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;
import com.garrovik.mobileapp.utils.DateFormatter;

import java.util.Date;
import java.util.TimeZone;

public class StartParkingGson {

    /**
     * The JSON key "id" is read into the parking session number.
     */
    @SerializedName("id")
    public int parkingSession;

    @SerializedName("license_plate")
    public String licensePlate;
    @SerializedName("license_state")
    private String state;
    @SerializedName("space_number")
    public String spaceNumber;
    @SerializedName("barcode")
    public String barcode;
    @SerializedName("barcode_image_url")
    public String barcodeImageUrl;

    @SerializedName("fee")
    public String fee;
    @SerializedName("tax")
    public String tax;

    @SerializedName("started_at")
    public String startedAt;
    @SerializedName("ended_at")
    public String endedAt;

    @SerializedName("zone_number")
    public String zoneNumber;

    @SerializedName("type")
    public String type;

    public int taxInt;
    public long endedAtLong;
    public long startedAtLong;

    /**
     * Convert dates in readable format to long.
     * @param dateFormat - Format in which date time strings of start and stop parking response are
     */
    public void fillIntervalsToLong(String dateFormat){

        // Both times are parsed as UTC. When DateFormatter.getTime returns null, the matching long
        // keeps its previous value, which is 0 on a new object.
        Date date = DateFormatter.getTime(startedAt, dateFormat, TimeZone.getTimeZone("UTC"));
        if(date != null){
            startedAtLong = date.getTime();
        }
        date = DateFormatter.getTime(endedAt, dateFormat, TimeZone.getTimeZone("UTC"));
        if(date != null){
            endedAtLong = date.getTime();
        }
    }

    @SerializedName("total")
    public String total;
    public int totalInt;

    @SerializedName("transaction_fee")
    public String transactionFee;
    public int transactionFeeInt;

    @SerializedName("parking_fee")
    public int parkingFee;

    public void setState(String value){
        this.state = value;
    }
    public String getState(){
        if(this.state == null || this.state.compareToIgnoreCase("null") == 0){
            this.state = "";
        }
        return this.state;
    }
}
