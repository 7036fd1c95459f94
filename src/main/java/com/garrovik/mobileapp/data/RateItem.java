/*
 * Join rows in the RateItems table that link one Rate to one ParkingZone, stored as the models'
 * local row ids. Both references are required, and a null in either makes the insert roll back.
 * The static helpers look up links for one zone, or for one rate and zone pair.
 */
package com.garrovik.mobileapp.data;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "RateItems")
public class RateItem extends Model {

    @Column(name = "rate", notNull = true, onNullConflict = Column.ConflictAction.ROLLBACK)
    public Rate rate;

    @Column(name = "parking_zone", index = true, notNull = true, onNullConflict = Column.ConflictAction.ROLLBACK)
    public ParkingZone parkingZone;

    public static List<RateItem> getByParkingZone(ParkingZone aZone) {
        // Matches on the zone's local row id from getId; a null aZone throws before any query
        // runs.
        return new Select().from(RateItem.class).where("parking_zone = ?",Long.toString(aZone.getId())).execute();
    }

    public static RateItem getByRateParkingZone(Rate aRate, ParkingZone aZone) {
        // Both ids are local row ids; executeSingle returns the first matching link or null.
        return new Select().from(RateItem.class).where("rate = ? AND parking_zone = ?",Long.toString(aRate.getId()),Long.toString(aZone.getId())).executeSingle();
    }


    public static String getTableName() {
        return Cache.getTableInfo(RateItem.class).getTableName();
    }

}
