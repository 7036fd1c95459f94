/*
 * Gson shape of a permit or pass tied to a zone by zoneId, with a contract flag, a list of integer
 * days, and integer from and to values, each read from its JSON key.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PermitAndPassGson {

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("zone_id")
    public int zoneId;
    @SerializedName("address")
    public String address;
    @SerializedName("is_contract_pass")
    public boolean isContractPass;
    @SerializedName("days")
    public ArrayList<Integer> days;
    @SerializedName("from")
    public int from;
    @SerializedName("to")
    public int to;

}
