/*
 * Gson holder pairing an integer time with its integer cost.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

public class ParkingCostGson {
	@SerializedName("time")
	public int time;
	
	@SerializedName("cost")
	public int cost;
}
