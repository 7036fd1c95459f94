/*
 * Holds one time and rate pair read by Gson.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

public class VarietyPriceGson {

    @SerializedName("time")
    public int time;
    @SerializedName("rate")
    public int rate;
}
