/*
 * Gson shape of a rate from the server. availableDays and varietyPrice have no @SerializedName, so
 * Gson matches them by their field names; effective and expiry dates arrive as strings, while Rate
 * stores them as longs.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

public class RateGson {

    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("description")
    public String description;
    @SerializedName("type")
    public String type;
    public String availableDays;
    /**
     * Named varietyPrice here, while Rate keeps the same JSON text in its variety column.
     */
    public String varietyPrice;

    @SerializedName("from")
    public int from;
    @SerializedName("to")
    public int to;
    @SerializedName("price")
    public int price;
    @SerializedName("parking_zone_amount")
    public int parkingZoneAmount;
    @SerializedName("max_days")
    public int maxDays;
    @SerializedName("max_hours")
    public int maxHours;
    @SerializedName("stop_at_hour")
    public int stopAtHour;
    @SerializedName("daily_price")
    public int dailyPrice;
    @SerializedName("calc_interval")
    public int calcInterval;
    @SerializedName("effective_date")
    public String effectiveDate;
    @SerializedName("expiry_date")
    public String expiryDate;
}
