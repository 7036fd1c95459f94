/*
 * Holds wallet and card details as Gson reads them from JSON, and offers a static way to tell
 * receivers inside the app that wallet information changed.
 */
package com.garrovik.mobileapp.data;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class WalletInfoGson {

    @SerializedName("wallet_id")
    public int walletId;
    @SerializedName("balance")
    public int balance;
    @SerializedName("recharge_amount")
    public int rechargeAmount;
    @SerializedName("card_number")
    public String cardNumber;
    @SerializedName("expiration")
    public String expiration;
    @SerializedName("firstname")
    public String firstname;
    @SerializedName("lastname")
    public String lastname;
    @SerializedName("zip")
    public  String zip;

    /**
     * Receivers must register for this action string to hear updateSignalBroadcast.
     */
    public static final String WAS_UPDATE_BROADCAST = "com.garrovik.com.garrovik.mobileapp.data.WalletInfoGson.WAS_UPDATE_BROADCAST";

    /**
     * Update the signal for indicate of that information about wallet was updated
     * with a message broadcasted locally in the application.
     */
    public static void updateSignalBroadcast(Context context) {

        // LocalBroadcastManager delivers only within this app's process. The intent carries no
        // extras, so receivers get the signal but must read the new wallet data themselves.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction(WalletInfoGson.WAS_UPDATE_BROADCAST);
        localBroadcastManager.sendBroadcast(intent);
    }
}
