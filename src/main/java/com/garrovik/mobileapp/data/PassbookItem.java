/*
 * Plain holder of two display strings and an icon resource id, with no behavior.
 */
package com.garrovik.mobileapp.data;

public class PassbookItem {
    public String passbook;
    public String passbookSub;
    public int iconId;
}
