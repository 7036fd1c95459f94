/*
 * Holds one validation as Gson reads it, with dates as strings and the JSON key validation_id
 * mapped to id. validZones has no @SerializedName, so Gson fills it only from a key named
 * validZones.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

public class ValidateGson {

    @SerializedName("validation_id")
    public int id;
    @SerializedName("from")
    public String from;
    @SerializedName("to")
    public String to;
    @SerializedName("start_date")
    public String startDate;
    @SerializedName("end_date")
    public String endDate;
    @SerializedName("merchant_id")
    public int merchantId;
    @SerializedName("face_value_in_cents")
    public int faceValueInCents;
    @SerializedName("name")
    public String name;

    public String validZones;
}
