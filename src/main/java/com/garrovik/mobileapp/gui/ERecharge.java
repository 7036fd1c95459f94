/*
 * Ties the view id of each recharge radio button to an amount, with zero paired with the
 * disable-wallet button. get and getByAmount reverse the mapping from an id or an amount, and both
 * fall back to RECHARGE_25 for any value they don't list.
 */
package com.garrovik.mobileapp.gui;

import com.garrovik.mobileapp.R;

public enum ERecharge {

    RECHARGE_0 (R.id.disable_wallet_rbtn, 0),
    RECHARGE_25 (R.id.amount_25_rbtn, 25),
    RECHARGE_50 (R.id.amount_50_rbtn, 50),
    RECHARGE_75 (R.id.amount_75_rbtn, 75),
    RECHARGE_100 (R.id.amount_100_rbtn, 100);

    private int code;
    private int amount;

    ERecharge(int code, int amount) {
        this.code = code;
        this.amount = amount;
    }

    public int getCode() {
        return code;
    }

    public int getAmount() {
        return amount;
    }

    public static ERecharge get(int code) {
        switch (code) {
            case R.id.disable_wallet_rbtn: return RECHARGE_0;
            case R.id.amount_25_rbtn: return RECHARGE_25;
            case R.id.amount_50_rbtn: return RECHARGE_50;
            case R.id.amount_75_rbtn: return RECHARGE_75;
            case R.id.amount_100_rbtn: return RECHARGE_100;
            default: return RECHARGE_25;
        }
    }

    /**
     * For example, getByAmount(30) returns RECHARGE_25, whose amount is 25, rather than an error
     * or null.
     */
    public static ERecharge getByAmount(int amount) {
        switch (amount) {
            case 0: return RECHARGE_0;
            case 25: return RECHARGE_25;
            case 50: return RECHARGE_50;
            case 75: return RECHARGE_75;
            case 100: return RECHARGE_100;
            default: return RECHARGE_25;
        }
    }

}
