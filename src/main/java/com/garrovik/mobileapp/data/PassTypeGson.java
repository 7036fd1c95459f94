/*
 * Gson shape of a pass type: id, name, address, float cost and transaction fee, and a list of
 * integer days, each read from its JSON key.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PassTypeGson {

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("address")
    public String address;
    @SerializedName("cost")
    public float cost;
    @SerializedName("transaction_fee")
    public float transactionFee;
    @SerializedName("days")
    public ArrayList<Integer> days;

}
