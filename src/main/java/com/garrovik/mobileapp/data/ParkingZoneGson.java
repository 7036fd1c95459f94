/*
 * Gson shape of a zone as received from the server, each field read from the JSON key in
 * @SerializedName. It mirrors ParkingZone's columns but with wire types: client_url fills logoUrl,
 * space_number_optional arrives as an int while ParkingZone keeps the boolean isByPlate, and
 * direct and wallet come as separate ints while ParkingZone keeps one paymentSource code.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ParkingZoneGson {
    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("number")
    public String number;
    @SerializedName("description")
    public String description;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("address")
    public String address;
    @SerializedName("city")
    public String city;
    @SerializedName("state")
    public String state;
    @SerializedName("zipcode")
    public String zipcode;
    @SerializedName("country")
    public String country;
    @SerializedName("rate_description")
    public String rateDescription;
    @SerializedName("client_url")
    public String logoUrl;
    @SerializedName("free_spaces_count")
    public int freeSpacesCount;
    @SerializedName("spaces_count")
    public int spacesCount;
    @SerializedName("sub_zones_count")
    public int subZonesCount;
    /**
     * An int here, unlike the boolean column in ParkingZone, so a conversion is needed when
     * copying it over.
     */
    @SerializedName("space_number_optional")
    public int spaceNumberOptional;

    @SerializedName("enable_space_based_rates")
    public boolean enableSpaceBasedRates;
    @SerializedName("direct")
    public int direct;
    @SerializedName("wallet")
    public int wallet;
    @SerializedName("hide_from_search")
    public boolean hideFromSearch;
    @SerializedName("welcome")
    public String welcome;
    @SerializedName("pay_type")
    public String payType;
    @SerializedName("transaction_fee_type")
    public String transactionFeeType;
    @SerializedName("client_phone")
    public String phone;
    /**
     * A list of integers, while ParkingZone links its rates through RateItem rows instead of a
     * column.
     */
    @SerializedName("rates")
    public ArrayList<Integer> rates;

    @SerializedName("kind")
    public String kind;
}
