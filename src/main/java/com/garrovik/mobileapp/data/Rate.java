/*
 * ActiveAndroid model for the Rates table, keyed by a unique remote id whose conflicts replace the
 * old row. The variety column holds a JSON array that getVarietyPrice parses into VarietyPriceGson
 * entries on each call, and getGuiHourVariety formats those entries into hourly price lines,
 * dividing each rate by 100 for display. Static helpers find a zone's first rate through RateItem,
 * or a rate by its remote id.
 */
package com.garrovik.mobileapp.data;

import android.util.Log;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@Table(name = "Rates")
public class Rate extends Model {

    private static final String REMOTE_ID = "id";

    public static final int PERIOD_24_HOURS = 2359;
    public static final int HOURS_PERIOD = 60;

    public static final int HOURS_PRICE_COUNT = 3;

    @Column(name = "id", index = true, onUniqueConflict = Column.ConflictAction.REPLACE, onNullConflict = Column.ConflictAction.ROLLBACK, unique = true, notNull = true)
    public int id;

    @Column(name = "descriptive_name")
    public String name;

    @Column(name = "description")
    public String description;

    @Column(name = "type")
    public String type;

    @Column(name = "available_days")
    public String availableDays;

    @Column(name = "variety")
    public String variety;

    @Column(name = "time_from")
    public int from;

    @Column(name = "time_to")
    public int to;

    @Column(name = "price")
    public int price;

    @Column(name = "max_days")
    public int maxDays;

    @Column(name = "max_hours")
    public int maxHours;

    @Column(name = "stop_at_hour")
    public int stopAtHour;

    @Column(name = "daily_price")
    public int dailyPrice;

    @Column(name = "parking_zone_amount")
    public int parkingZoneAmount;

    @Column(name = "calc_interval")
    public int calcInterval;

    @Column(name = "effective_date")
    public long effectiveDate;

    @Column(name = "expiry_date")
    public long expiryDate;

    private Gson gson;

    /**
     * Returns null when variety is null or empty; text that is not valid JSON makes Gson throw
     * instead.
     */
    public List<VarietyPriceGson> getVarietyPrice() {
        List<VarietyPriceGson> nList = null;
        if ( variety != null && variety.length() > 0 ) {
            gson = new GsonBuilder().create();
            Type collectionType = new TypeToken<ArrayList<VarietyPriceGson>>(){}.getType();
            nList = gson.fromJson(variety, collectionType);
        }
        return nList;
    }

    /**
     * Entry i is labeled (i + 1)h, and the loop breaks once i exceeds hours, so at most hours + 1
     * lines appear; entries with rate <= 0 are skipped. With hours 1 and rates [150, 0, 400]: i=0
     * gives "1h - $1.50", i=1 is skipped, and i=2 breaks. String.format uses the default locale,
     * so the decimal separator may differ.
     */
    public String getGuiHourVariety(int hours) {
        StringBuilder buff = new StringBuilder();

        List<VarietyPriceGson> varietyHours = getVarietyPrice();
        if ( varietyHours != null && varietyHours.isEmpty() == false ) {
            int size = varietyHours.size();
            for ( int i = 0; i < size; i++ ) {

                if ( hours < i )
                    break;

                VarietyPriceGson varietyPriceGson = varietyHours.get(i);
                if ( varietyPriceGson.rate > 0 ) {
                    buff.append( String.format("%sh - $%.2f", Integer.toString(i + 1), ((float)varietyPriceGson.rate / 100)) + "\n");
                }
            }
        }

        return buff.toString();
    }

    /**
     * Takes the first RateItem the zone query returns; that query has no ordering, so with several
     * rates the pick follows database order.
     */
    public static Rate getRateByParkingZone( ParkingZone aZone ) {
        Rate rate = null;
        if ( aZone != null ) {
            List<RateItem> found = RateItem.getByParkingZone(aZone);
            if ( found != null && found.isEmpty() == false ) {
                RateItem rateItem = found.get(0);
                if ( rateItem != null ) {
                    rate = rateItem.rate;
                }
            }
        }
        return rate;
    }

    public static Rate getById(int rateId) {
        Rate aRate = null;

        // id is a unique column, so more than one row is only logged as an error and the first is
        // used; no row logs a warning and returns null.
        List<Rate> rateList = new Select().from(Rate.class).where("id = ?", Integer.toString(rateId)).orderBy("id ASC").execute();
        if (rateList != null && !rateList.isEmpty()) {
            aRate = rateList.get(0);
            int size = rateList.size();
            if (size > 1) {
                Log.e("com.garrovik.mobileapp", "Rate -> Rate more then 1, count :" + Integer.toString(size));
            }
        } else {
            Log.w("com.garrovik.mobileapp", "Rate -> getById() Not found ID: " + Integer.toString(rateId));
        }

        return aRate;
    }

    public static String getTableName() {
        return Cache.getTableInfo(Rate.class).getTableName();
    }

}
