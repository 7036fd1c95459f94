/*
 * Holds one parking session's details, filled either by Gson from the JSON keys in @SerializedName
 * or copied from a Transaction through fillByTransaction. The license state is private and read
 * through getState, which turns null or the text "null" into an empty string. getZoneNumber and
 * getSpaceNumber return Const.N_A in place of null or empty values. clear sets numeric fields to
 * -1 and references to null, infoType included, so code reading infoType after clear must handle
 * null.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;
import com.garrovik.mobileapp.utils.Const;

public class ParkingSessionInfoGson {
    @SerializedName("parking_session")
    public int parkingSession;
    @SerializedName("zone_number")
    public String zoneNumber;
    @SerializedName("space_number")
    public String spaceNumber;
    @SerializedName("license_plate")
    public String licensePlate;
    @SerializedName("license_state")
    private String licenseState;
    @SerializedName("started_at_utc")
    public long startedAtUtc;
    @SerializedName("ended_at_utc")
    public long endedAtUtc;
    @SerializedName("parking_fee")
    public int parkingFee;
    @SerializedName("transaction_fee")
    public int transactionFee;
    @SerializedName("total")
    public int total;
    @SerializedName("type")
    public String type;

    @SerializedName("user_id")
    public int userId;
    @SerializedName("cycles")
    public int cycles;
    @SerializedName("barcode")
    public String barcode;
    @SerializedName("parking_tax")
    public int parkingTax;

    public int discount;

    public void setState(String state) {
        licenseState = state;
    }

    /**
     * Starts as DEF on construction and is not touched by fillByTransaction.
     */
    public InfoType infoType = InfoType.DEF;

    public enum InfoType {
        DEF(0), PERMIT_STARTED(1), PERMIT_RECEIPT(2),
        TRANSACTION_INFO(3), VALIDATE_INFO(4);

        private int code;

        InfoType(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * Maps codes 0 to 4 back to their constants; any other code, such as 7 or -1, gives DEF,
         * so getType(t.getCode()) returns t for every constant.
         */
        public static InfoType getType(int c) {
            InfoType type;
            switch (c) {
                case 0:
                    type = DEF;
                    break;
                case 1:
                    type = PERMIT_STARTED;
                    break;
                case 2:
                    type = PERMIT_RECEIPT;
                    break;
                case 3:
                    type = TRANSACTION_INFO;
                    break;
                case 4:
                    type = VALIDATE_INFO;
                    break;
                default:
                    type = DEF;
                    break;
            }

            return type;
        }
    }

    /**
     * A null transaction leaves every field unchanged; userId, cycles, barcode, discount and
     * infoType are never copied.
     */
    public void fillByTransaction(Transaction transaction) {
        if (transaction != null) {
            parkingSession = transaction.uid;
            zoneNumber = transaction.zoneNumber;
            // An empty or null space number is replaced with Const.N_A at copy time, while
            // zoneNumber is copied raw and only substituted later in getZoneNumber.
            if (transaction.spaceNumber != null && !transaction.spaceNumber.isEmpty()) {
                spaceNumber = transaction.spaceNumber;
            } else {
                spaceNumber = Const.N_A;
            }
            licensePlate = transaction.licensePlate;
            licenseState = transaction.licenseState;
            startedAtUtc = transaction.startedAtUtc;
            endedAtUtc = transaction.endedAtUtc;
            parkingFee = transaction.parkingFee;
            transactionFee = transaction.transactionFee;
            total = transaction.total;
            type = transaction.type;
            parkingTax = transaction.parkingTax;
        }
    }

    public String getState() {
        // The comparison ignores case, so "NULL" also counts, and the field itself is overwritten
        // with "" so later reads skip the check.
        if (licenseState == null || licenseState.compareToIgnoreCase("null") == 0) {
            licenseState = "";
        }
        return licenseState;
    }

    public void clear() {
        // -1 marks a number as unset, since 0 can be a real value for fees and totals.
        parkingSession = -1;
        zoneNumber = null;
        spaceNumber = null;
        licensePlate = null;
        licenseState = null;
        startedAtUtc = -1;
        endedAtUtc = -1;
        parkingFee = -1;
        transactionFee = -1;
        total = -1;
        type = null;
        userId = -1;
        cycles = -1;
        barcode = null;
        parkingTax = -1;
        discount = -1;

        infoType = null;

    }

    public String getZoneNumber() {
        return (zoneNumber == null || zoneNumber.isEmpty()) ? Const.N_A : zoneNumber;
    }

    public String getSpaceNumber() {
        return (spaceNumber == null || spaceNumber.isEmpty()) ? Const.N_A : spaceNumber;
    }

}
