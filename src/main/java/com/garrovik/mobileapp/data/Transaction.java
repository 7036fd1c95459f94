/*
 * Stores parking and purchase history rows in the local ActiveAndroid table Transactions and
 * offers static queries over it. getAllItems lists rows newest first by datetime_utc. getBySession
 * and getById return the first row matching uid or id and log when there are none or several.
 * clearStoringByPref deletes rows older than the day count kept in Preferences. getTypeIcon maps
 * the type string to a drawable.
 */
package com.garrovik.mobileapp.data;

import android.util.Log;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.utils.Preferences;

import java.util.List;

import org.joda.time.DateTime;

@Table(name = "Transactions")
public class Transaction extends Model {
    /**
     * getTypeIcon compares these type strings ignoring case; INTELAPAY_PARKING_TYPE matches the
     * literal "PulledUsage".
     */
    public static final String PASS_TYPE = "pass", PERMIT_TYPE = "permit_parking",
            WALLET_TYPE = "wallet_parking", VALIDATION_TYPE = "validation",
            SHOP_TYPE = "shop", PASS_PARKING_TYPE = "pass_parking",
            DIRECT_PARKING_TYPE = "direct_parking", INTELAPAY_PARKING_TYPE = "PulledUsage";

    @Column(name = "uid")
    public int uid;
    /**
     * The id column is unique with REPLACE on conflict, so saving a row whose id is already stored
     * overwrites the old row instead of failing. A null id rolls the insert back.
     */
    @Column(index = true, name = "id", unique = true,
            notNull = true, onUniqueConflict = Column.ConflictAction.REPLACE,
            onNullConflict = Column.ConflictAction.ROLLBACK)
    public int id;

    @Column(name = "type")
    public String type;
    @Column(name = "parking_zone")
    public ParkingZone parkingZone;
    @Column(name = "space_number")
    public String spaceNumber;
    @Column(name = "zone_number")
    public String zoneNumber;
    @Column(name = "license_plate")
    public String licensePlate;
    @Column(name = "license_state")
    public String licenseState;

    @Column(name = "started_at_utc")
    public long startedAtUtc;
    @Column(name = "ended_at_utc")
    public long endedAtUtc;
    @Column(name = "transaction_fee")
    public int transactionFee;
    @Column(name = "parking_tax")
    public int parkingTax;
    @Column(name = "parking_fee")
    public int parkingFee;
    @Column(name = "total")
    public int total;
    /**
     * Epoch milliseconds used both for the newest-first order of getAllItems and for the age
     * cut-off in clearStoringByPref.
     */
    @Column(name = "datetime_utc")
    public long datetimeUtc;

    @Column(name = "vendor")
    public String vendor;
    @Column(name = "pass_type_name")
    public String passTypeName;

    public static List<Transaction> getAllItems() {
        return new Select()
                .from(Transaction.class)
                .orderBy("datetime_utc DESC")
                .execute();
    }

    public static String getTableName(){
        // Returns the table name ActiveAndroid registered for this model, taken from the @Table
        // annotation.
        return Cache.getTableInfo(Transaction.class).getTableName();
    }

    /** Find transactions storage uid in local database
     * @param storageUid - Uid to search on local store
     */
    public static Transaction getBySession(int storageUid) {

        Transaction transaction = null;
        String uId = Integer.toString(storageUid);

        // Matches on the uid column, not on id, with the int passed as a string argument. When
        // several rows match, only the first is returned and an error is logged with the count.
        // When none match, an error is logged and null is returned.
        List<Transaction> transactions = new Select()
                .from(Transaction.class)
                .where("uid = ?",uId)
                .execute();

        if(transactions != null && !transactions.isEmpty()) {
            transaction = transactions.get(0);
            int count = transactions.size();

            if(count > 1){
                Log.e("com.garrovik.mobileapp", "Transaction -> Transaction more then 1, count :" + Integer.toString(count));
            }
        } else {
            Log.e("com.garrovik.mobileapp", "Transaction -> getBySession() Not found parkingSession: " + uId);
        }
        return transaction;
    }

    /**
     * Get one transaction by transaction id in local store
     * @param transactionId - Id of transaction
     * @return - Found transaction
     */
    public static Transaction getById(int transactionId) {

        Transaction transaction = null;
        String id = Integer.toString(transactionId);

        // Same lookup as getBySession but on the unique id column. A miss is logged as a warning,
        // not an error, and returns null.
        List<Transaction> transactions = new Select()
                .from(Transaction.class)
                .where("id = ?",id)
                .execute();

        if(transactions != null && !transactions.isEmpty()) {
            transaction = transactions.get(0);
            int count = transactions.size();
            if(count > 1){
                Log.e("com.garrovik.mobileapp", "Transaction -> Transaction more then 1, count :" + Integer.toString(count));
            }
        } else {
            Log.w("com.garrovik.mobileapp", "Transaction -> getById() Not found id: " + id);
        }
        return transaction;
    }

    public static boolean clearStoringByPref(Preferences preferences){

        // Returns true only when a delete ran. A null preferences object, or a day count of 0 or
        // less, keeps every row and returns false.
        boolean result = false;
        if(preferences != null){
            int daysToStore = preferences.getStoringTransaction();
            if(daysToStore > 0){

                // The cut-off is now minus the kept days. For example, with 30 days kept, rows
                // whose datetime_utc is more than 30 days before now are deleted. A row exactly at
                // the cut-off stays, because the comparison is strict.
                DateTime dateTime = DateTime.now();
                dateTime = dateTime.minusDays(daysToStore);
                long utcStored = dateTime.getMillis();

                new Delete().from(Transaction.class).where("datetime_utc < ?", Long.toString(utcStored)).execute();
                result = true;
            }
        }
        return result;
    }


    /** Get icon to corresponding transaction type
     * @return - Icon resource id or -1
     */
    public int getTypeIcon() {

        // A null or empty type gives -1. Matching ignores case, so "WALLET_PARKING" gets the
        // wallet icon. Any other non-empty type falls through to history_park_icon; for example,
        // "pass_parking" gets that generic icon, because PASS_PARKING_TYPE has no branch of its
        // own.
        int result = -1;
        if(type != null && type.length() > 0){

            if(type.compareToIgnoreCase(VALIDATION_TYPE) == 0){
                result = R.drawable.history_valid_icon;
            } else if(type.compareToIgnoreCase(SHOP_TYPE) == 0){
                result = R.drawable.history_shop_icon;
            } else if(type.compareToIgnoreCase(PASS_TYPE) == 0){
                result = R.drawable.history_pass_icon;
            } else if(type.compareToIgnoreCase(WALLET_TYPE) == 0){
                result = R.drawable.history_park_wallet_icon;
            }else if(type.compareToIgnoreCase(PERMIT_TYPE) == 0) {
                result = R.drawable.permit;
            }else if(type.compareToIgnoreCase(DIRECT_PARKING_TYPE) == 0) {
                result = R.drawable.direct;
            }else if(type.compareToIgnoreCase(INTELAPAY_PARKING_TYPE) == 0) {
                result = R.drawable.intellpay;
            } else {
                result = R.drawable.history_park_icon;
            }
        }
        return result;
    }
}
