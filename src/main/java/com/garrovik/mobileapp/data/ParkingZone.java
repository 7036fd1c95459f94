/*
 * Stores parking zones as ActiveAndroid rows in the ParkingZones table, with static helpers that
 * list zones, search by number, name or zip, and fetch by remote id. Most listing queries add the
 * HIDE_FROM_SEARCH clause so hidden zones drop out, and order by number. Rates link to a zone
 * through RateItem rows, which rates and getRates read. As a LocationNearest.LocationGetter, a
 * zone gives its coordinates through getLocation, takes a distance through setCurrentDistance, and
 * compareTo orders zones by that distance.
 */
package com.garrovik.mobileapp.data;

import android.location.Location;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.synerex.libs.sys.utils.LocationNearest;
import com.garrovik.mobileapp.R;

import java.util.List;

@Table(name = ParkingZone.TABLE_NAME)
public class ParkingZone extends Model implements LocationNearest.LocationGetter {

    public static final String TABLE_NAME = "ParkingZones";
    private static final String REMOTE_ID = "id";

    public static final String STREET_KIND = "Street";
    public static final String GARAGE_KIND = "Garage";
    public static final String LOT_KIND = "Lot";

    public static final String CLIENT_PAY_TRANS_FEE_TYPE = "ClientPayTransactionFee";
    public static final String CUSTOMER_PAY_TRANS_FEE_TYPE = "CustomerPayTransactionFee";

    /**
     * SQLite has no boolean type, so hideFromSearch is kept as an integer; "<= 0" keeps rows where
     * the flag is false.
     */
    public static final String HIDE_FROM_SEARCH = "hide_from_search <= 0";
    public int currentDistance;

    @Override
    public int compareTo(Object place) {
        int rtnValue = 0;
        // The cast means the compared object must implement LocationGetter or a ClassCastException
        // is thrown; the result is folded to -1, 0 or 1, for example 120 against 300 gives -1.
        int nComp = new Integer(currentDistance).compareTo(((LocationNearest.LocationGetter) place).getCurrentDistance());
        if (nComp < 0) {
            rtnValue = -1;
        } else if (nComp > 0) {
            rtnValue = 1;
        } else if (nComp == 0) {
            rtnValue = 0;
        }
        return rtnValue;
    }

    @Override
    public Location getLocation(String providerName) {
        // providerName only labels the new Location; latitude and longitude come from the stored
        // columns.
        Location location = new Location(providerName);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Override
    public void setCurrentDistance(int _distance) {
        currentDistance = _distance;
    }

    @Override
    public int getCurrentDistance() {
        return currentDistance;
    }
    /*
     * Structure
     *   "Garage":"A parking garage as returned by the parking servers.",
     *   "Lot":"A parking lot as returned by the parking servers.",
     *   "Street":"A parking zone as returned by the parking servers.",
     *   "Type":"A zone can be either:"
     */

    @Column(name = "id", index = true, onUniqueConflict = Column.ConflictAction.REPLACE, onNullConflict = Column.ConflictAction.ROLLBACK, unique = true, notNull = true)
    public int id;

    @Column(name = "name")
    public String name;

    @Column(name = "number")
    public String number;

    @Column(name = "description")
    public String description;

    @Column(name = "latitude")
    public double latitude;

    @Column(name = "longitude")
    public double longitude;

    @Column(name = "address")
    public String address;

    @Column(name = "city")
    public String city;

    @Column(name = "state")
    public String state;

    @Column(name = "zipcode")
    public String zipcode;

    @Column(name = "country")
    public String country;

    @Column(name = "rate_description")
    public String rateDescription;

    @Column(name = "logo_url")
    public String logoUrl;

    @Column(name = "free_spaces_count")
    public int freeSpacesCount;

    @Column(name = "spaces_count")
    public int spacesCount;

    @Column(name = "sub_zones_count")
    public int subZonesCount;

    /**
     * The column name says space number optional but the field is isByPlate; ParkingZoneGson
     * carries the same value as the int spaceNumberOptional.
     */
    @Column(name = "space_number_optional")
    public boolean isByPlate;

    @Column(name = "enable_space_based_rates")
    public boolean enableSpaceBasedRates;

    @Column(name = "hide_from_search")
    public boolean hideFromSearch;

    @Column(name = "is24_hours")
    public boolean is24Hours;

    @Column(name = "welcome")
    public String welcome;

    @Column(name = "pay_type")
    public String payType;

    @Column(name = "transaction_fee_type")
    public String transactionFeeType;

    @Column(name = "client_phone")
    public String phone;

    @Column(name = "kind")
    public String kind;

    /**
     * Kept as a raw int code; getPaymentSource turns it into an EPaymentSource, with unknown codes
     * read as WALLET.
     */
    @Column(name = "payment_source")
    private int paymentSource;

    public static List<ParkingZone> getAllItems() {
        return new Select().from(ParkingZone.class).where(HIDE_FROM_SEARCH).orderBy("number").execute();
    }

    public static List<ParkingZone> getAllItemsByZip(String zipcode) {
        // Trims and wraps the zip in % for a substring match, so "  10001 " becomes "%10001%"; a
        // null zipcode throws NullPointerException before any query runs.
        String cpZip = "%"+zipcode.trim()+"%";
        return new Select().from(ParkingZone.class).where(HIDE_FROM_SEARCH+" AND zipcode LIKE ?", cpZip).orderBy("number").execute();
    }

    public static List<ParkingZone> getAllItemsWithWelcome() {
        // "welcome NOT NULL" drops rows with a null welcome, but rows with an empty welcome string
        // still match.
        return new Select().from(ParkingZone.class).where(HIDE_FROM_SEARCH+ " AND welcome NOT NULL").orderBy("number").execute();
    }

    /**
     * Exact match on number; passing false for hideFromSearchFilter lets hidden zones be found
     * too.
     */
    public static List<ParkingZone> getByNumber(String zoneNumber, boolean hideFromSearchFilter ) {
        String whereStr = "number = ?";
        if ( hideFromSearchFilter )
            whereStr += " AND "+HIDE_FROM_SEARCH;
        return new Select().from(ParkingZone.class).where(whereStr, zoneNumber).execute();
    }

    /**
     * Builds one "?" per list entry, so ["12", "40"] gives "?, ?" with args {"12", "40"}, keeping
     * the values out of the SQL text.
     */
    public static List<ParkingZone> getByNumberFrom( final List<String> setZones) {
        String placeholders = "";
        String[] args = null;
        // For a null or empty list the clause becomes "IN ()" with null args; SQLite accepts the
        // empty list and it matches no rows.
        if ( setZones != null && !setZones.isEmpty() ) {
            StringBuilder sb = new StringBuilder();
            args = new String[setZones.size()];
            for ( int i = 0; i < args.length; i++ ) {
                if ( i > 0 )
                    sb.append(", ");
                sb.append("?");
                args[i] = String.valueOf(setZones.get(i));
            }
            placeholders = sb.toString();
        }

        // This raw query skips Select, so the table name is looked up from ActiveAndroid's Cache
        // to match the @Table mapping.
        String query = "SELECT * FROM " + Cache.getTableName(ParkingZone.class) +
                " WHERE number IN (" + placeholders + ")" + " AND " + HIDE_FROM_SEARCH;

        return SQLiteUtils.rawQuery(ParkingZone.class, query, args);
    }

    /*
     * Rates linked to this zone through RateItem, ordered by rate.
     */
    public List<RateItem> rates() {
        // Matches on the local row id from getId, which RateItem stores as its parking_zone
        // reference, not on the remote id field.
        return new Select().from(RateItem.class).where("parking_zone = ?", Long.toString(getId())).orderBy("rate").execute();
    }

    public static ParkingZone getById(int id) {
        // Looks up the remote id column; executeSingle gives the first match or null when none
        // exists.
        return new Select().from(ParkingZone.class).where("id = ?", Integer.toString(id)).executeSingle();
    }

    public static String getAddress(ParkingZone aZone) {
        // Joins whichever of city, state and zip are present: "Austin", "TX", "78701" gives
        // "Austin, TX 78701", a missing city gives "TX 78701", and a null zone gives "".
        StringBuilder sb = new StringBuilder();
        if (aZone != null) {
            boolean hasPrevious = false;
            if (aZone.city != null && !aZone.city.isEmpty()) {
                sb.append(aZone.city);
                hasPrevious = true;
            }
            if (aZone.state != null && !aZone.state.isEmpty()) {
                if (hasPrevious) {
                    sb.append(", ");
                }
                sb.append(aZone.state);
                hasPrevious = true;
            }
            if (aZone.zipcode != null && !aZone.zipcode.isEmpty()) {
                if (hasPrevious) {
                    sb.append(" ");
                }
                sb.append(aZone.zipcode);
            }
        }
        return sb.toString();
    }

    public static String getTableName() {
        return Cache.getTableInfo(ParkingZone.class).getTableName();
    }

    public static String getRates( ParkingZone aZone ) {
        StringBuffer strBuf = new StringBuffer();
        if ( aZone != null ) {
            // Each linked rate's description is followed by a newline, in rate order; items whose
            // rate is null are skipped.
            List<RateItem> rateList = aZone.rates();
            if ( rateList != null ) {
                for( RateItem rateItem : rateList ) {
                    if ( rateItem.rate != null ) {
                        strBuf.append( rateItem.rate.description + "\n");
                    }
                }
            }
        }
        return strBuf.toString();

    }

    /**
     * kind is compared ignoring case and must not be null, or compareToIgnoreCase throws; any kind
     * other than Lot or Garage, Street included, gets a street icon, and isParkNow picks the
     * active variant.
     */
    public int getMapIcon(boolean isParkNow, boolean show24Hours) {
        int res = 0;

        // The 24-hour icons appear only when the caller also passes show24Hours.
        if (is24Hours && show24Hours) {
            if (kind.compareToIgnoreCase(ParkingZone.LOT_KIND) == 0) {
                res = (isParkNow ? R.drawable.lot_24_active_icon : R.drawable.lot_24_icon);
            } else if (kind.compareToIgnoreCase(ParkingZone.GARAGE_KIND) == 0) {
                res = (isParkNow ? R.drawable.garage_24_active_icon : R.drawable.garage_24_icon);
            } else {
                res = (isParkNow ? R.drawable.street_24_active_icon : R.drawable.street_24_icon);
            }
        } else {
            if (kind.compareToIgnoreCase(ParkingZone.LOT_KIND) == 0) {
                res = (isParkNow ? R.drawable.lot_active_icon : R.drawable.lot_icon);
            } else if (kind.compareToIgnoreCase(ParkingZone.GARAGE_KIND) == 0) {
                res = (isParkNow ? R.drawable.garage_active_icon : R.drawable.garage_icon);
            } else {
                res = (isParkNow ? R.drawable.street_active_icon : R.drawable.street_icon);
            }
        }

        return res;
    }

    @Override
    public String toString() {

        // Lists only id, number, name, description, position and address parts; other columns are
        // left out.
        StringBuffer sb = new StringBuffer();

        sb.append(getClass().getName() + "-> id : " + Integer.toString(id));
        sb.append(" number : " + number);
        sb.append(" name : " + name);
        sb.append(" description : " + description);

        sb.append(" latitude : " + Double.toString(latitude));
        sb.append(" longitude : " + Double.toString(longitude));

        sb.append(" address : " + address);
        sb.append(" city : " + city);
        sb.append(" state : " + state);
        sb.append(" zipcode : " + zipcode);
        sb.append(" country : " + country);

        return sb.toString();
    }

    /**
     * Tries number LIKE with the text as given, so "12" matches only a number of "12" (SQLite LIKE
     * ignores ASCII case); if that finds nothing it retries with name LIKE "%12%". A null or empty
     * number returns null, not an empty list.
     */
    public static List<ParkingZone> findByNumberName( String number, boolean hideFromSearchFilter) {
        List<ParkingZone> found = null;
        String filterStr = "";
        if ( number != null && number.length() > 0 ) {
            if (hideFromSearchFilter) {
                filterStr = " AND " + HIDE_FROM_SEARCH;
            }
            String likeStr = "number LIKE ?" + filterStr;
            found = new Select().from(ParkingZone.class).where(likeStr, number).orderBy("number").execute();

            if (found == null || found.isEmpty()) {
                likeStr = "name LIKE ?" + filterStr;
                found = new Select().from(ParkingZone.class).where(likeStr, "%" + number + "%").orderBy("number").execute();
            }
        }
        return found;
    }

    public EPaymentSource getPaymentSource() {
        return EPaymentSource.get(paymentSource);
    }
    public void setPaymentSource(int paymentSource) {
        this.paymentSource = paymentSource;
    }
    public enum EPaymentSource {
        WALLET(0), DIRECT(1), ALL(2);

        private int code;

        EPaymentSource(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * Codes 0 to 2 map to their constants; any other code, such as 5 or -1, gives WALLET.
         */
        public static EPaymentSource get(int c) {
            EPaymentSource type;
            switch (c) {
                case 0: {
                    type = WALLET;
                    break;
                }
                case 1: {
                    type = DIRECT;
                    break;
                }
                case 2: {
                    type = ALL;
                    break;
                }
                default: {
                    type = WALLET;
                }
                break;
            }

            return type;
        }
    }

}
