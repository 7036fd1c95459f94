/*
 * Gson shape of a purchase result: integer balance and amount plus name and code strings.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

public class PurchaseGson {
    @SerializedName("balance")
    public int balance;
    @SerializedName("name")
    public String name;
    @SerializedName("amount")
    public int amount;
    @SerializedName("code")
    public String code;

}
