/*
 * ActiveAndroid table of merchants keyed by their remote id. Static queries read them back sorted
 * by name. Through LocationNearest.LocationGetter the class supplies coordinates and a distance to
 * location code. The merchant_type code picks the map icon through EMerchantType. currentDistance
 * is not stored; it is set through setCurrentDistance and used by compareTo for ordering.
 */
package com.garrovik.mobileapp.data;

import android.location.Location;
import android.util.Log;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.synerex.libs.sys.utils.LocationNearest;
import com.garrovik.mobileapp.R;

import java.util.List;

@Table(name = Merchant.TABLE_NAME)
public class Merchant extends Model implements LocationNearest.LocationGetter{
    public static final String TABLE_NAME = "Merchants";
    private static final String REMOTE_ID = "id";
    private static final String ORDER_BY = "name";
    /*
    Each merchant type value correspond to a valid state on db
    merchant_type:
        NonType = 0
        Valid   = 1,
        Shop    = 2,
        ShopValid= 3,
     */
    public enum EMerchantType {
        NON_TYPE_VALID(0),
        VALID(1),
        SHOP(2),
        SHOP_VALID(3);
        private int code;
        EMerchantType(int code){
            this.code = code;
        }

        public int getCode(){
            return code;
        }
        /**
         * Codes other than 1, 2 and 3, negatives included, fall back to NON_TYPE_VALID.
         */
        public static EMerchantType getType(int code){
            EMerchantType type = NON_TYPE_VALID;
            switch (code){
                case 1:
                    type = VALID;
                    break;
                case 2:
                    type = SHOP;
                    break;
                case 3:
                    type = SHOP_VALID;
                    break;
            }
            return type;
        }
    }

	/**
	 * The remote id is unique with REPLACE on conflict, so saving a merchant with an existing id
	 * replaces the old row.
	 */
	@Column(index = true, name = REMOTE_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE, notNull = true, onNullConflict = Column.ConflictAction.ROLLBACK)
	public int id;

    @Column(name = "name")
	public String name;

    @Column(name = "logo_url")
	public String logoUrl;

    @Column(name = "address")
	public String address;

    @Column(name = "city")
	public String city;

    @Column(name = "state")
	public String state;

    @Column(name = "zipcode")
	public String zipcode;

    @Column(name = "phone")
	public String phone;

    @Column(name = "type")
	public String type;

    @Column(name = "welcome")
	public String welcome;

    @Column(name = "latitude")
	public double latitude;

    @Column(name = "longitude")
	public double longitude;

    @Column(name = "merchant_type")
	public int merchantType;

    /**
     * Has no Column annotation, so it is not stored. It holds whatever distance was last set
     * through setCurrentDistance.
     */
    public int currentDistance;


    public static List<Merchant> getAllItems(boolean withValidCardsOnly) {
        List<Merchant> result = null;
        // Keeps only merchants whose _id appears in the merchant column of the Validates table.
        if (withValidCardsOnly) {
            result = new Select().from(Merchant.class)
                    .where("_id IN (SELECT Validates.merchant FROM Validates)")
                    .orderBy(ORDER_BY)
                    .execute();
        }
        else {
            result = new Select().from(Merchant.class)
                    .orderBy(ORDER_BY)
                    .execute();
        }
        return result;
    }

    public static List<Merchant> getAllItemsWithWelcome() {
        // Skips merchants whose welcome column is null.
        return new Select().from(Merchant.class)
                .where("welcome NOT NULL")
                .orderBy(Merchant.ORDER_BY)
                .execute();
    }

    public int getMapIcon() {
        // Stays -1 for NON_TYPE_VALID and any unknown code, so callers get -1 instead of a
        // drawable id.
        int resId = -1;
        EMerchantType type = EMerchantType.getType(merchantType);
        switch (type){
            case VALID:
                resId = R.drawable.merchant_valid_icon;
                break;
            case SHOP:
                resId = R.drawable.merchant_shop_icon;
                break;
            case SHOP_VALID:
                resId = R.drawable.merchant_shop_valid_icon;
                break;
        }
        return resId;
    }

    public static Merchant getById(int merchantId) {
        Merchant merchant = null;
        // Orders by id and takes the first row. Logs an error when more than one row matched. When
        // none matched it logs a warning and returns null.
        List<Merchant> merchants = new Select().from(Merchant.class)
                .where(REMOTE_ID + " = ?", Integer.toString(merchantId))
                .orderBy(REMOTE_ID+" ASC")
                .execute();
        if(merchants != null && !merchants.isEmpty()) {
            merchant = merchants.get(0);
            int cnt = merchants.size();
            if(cnt > 1)
                Log.e("com.garrovik.mobileapp", "Merchant -> Merchant more then 1, count :"+Integer.toString(cnt));
        }else
            Log.w("com.garrovik.mobileapp", "Merchant -> getById() Not found ID: " + Integer.toString(merchantId));
        return merchant;
    }


    public static String getTableName() {
        // Reads the name from ActiveAndroid's table metadata instead of returning TABLE_NAME
        // directly.
        return Cache.getTableInfo(Merchant.class).getTableName();
    }

    public int compareTo(Object obj) {
        // Sorts by currentDistance in ascending order. obj must implement LocationGetter, or the
        // cast throws ClassCastException. Example: 120 against 450 gives a negative result, so the
        // nearer merchant sorts first.
        return (new Integer(currentDistance)).compareTo(((LocationNearest.LocationGetter)obj).getCurrentDistance());
    }

    public Location getLocation(String provider) {
        // Builds a fresh Location tagged with the given provider name. Only latitude and longitude
        // are set.
        Location loc = new Location(provider);
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }

    public void setCurrentDistance(int value) {
        currentDistance = value;
    }

    public int getCurrentDistance() {
        return currentDistance;
    }
}
