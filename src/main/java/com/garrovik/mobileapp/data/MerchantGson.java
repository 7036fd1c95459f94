/*
 * Gson holder for one merchant from the server. It uses the same keys as the stored Merchant
 * columns, minus latitude, longitude and merchant_type.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

public class MerchantGson {
	@SerializedName("id")
	public int id;

	@SerializedName("name")
	public String name;

	@SerializedName("logo_url")
	public String logoUrl;

	@SerializedName("address")
	public String address;

	@SerializedName("state")
	public String state;

	@SerializedName("city")
	public String city;

	@SerializedName("zipcode")
	public String zipcode;

	@SerializedName("phone")
	public String phone;

	@SerializedName("type")
	public String type;

	@SerializedName("welcome")
	public String welcome;
}
