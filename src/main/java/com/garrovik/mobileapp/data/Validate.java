/*
 * Stores validations in the local ActiveAndroid table Validates, keyed by a unique remote id, and
 * each row can reference a Merchant row. getAllItems returns every row with no ordering applied.
 * getById returns the first row for an id and logs a warning when none exists.
 */
package com.garrovik.mobileapp.data;

import android.util.Log;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = Validate.TABLE_NAME)
public class Validate extends Model {

    public static final String TABLE_NAME = "Validates";
    /**
     * Column name of the remote id, used by the id column annotation and by the sort in getById.
     */
    private static final String REMOTE_ID = "id";

    /**
     * Unique with REPLACE, so saving a Validate whose id is already stored overwrites the stored
     * row; a null id rolls the insert back.
     */
    @Column(index = true, name = REMOTE_ID, unique = true,
            notNull = true, onUniqueConflict = Column.ConflictAction.REPLACE,
            onNullConflict = Column.ConflictAction.ROLLBACK)
    public int id;
    @Column(name = "merchant_id")
    public int merchantId;
    /**
     * The column names differ from the field names, because a column named from would clash with
     * the SQL keyword FROM.
     */
    @Column(name = "from_field")
    public long from;
    @Column(name = "to_field")
    public long to;
    @Column(name = "start_date")
    public long startDate;
    @Column(name = "end_date")
    public long endDate;
    @Column(name = "face_value_in_cents")
    public int faceValueInCents;
    @Column(name = "name")
    public String name;
    @Column(name = "valid_zones")
    public String validZones;
    @Column(name = "merchant")
    public Merchant merchant;

    /** Get all stored validates
     * @return - List of validates.
     */
    public static List<Validate> getAllItems() {
        return new Select()
                .from(Validate.class)
                .execute();
    }

    public static String getTableName(){
        return Cache.getTableInfo(Validate.class).getTableName();
    }

    /**
     * Get one validate by validate id in local store
     * @param validateId - Id of validate
     * @return - Found validate
     */
    public static Validate getById(int validateId) {

        Validate validate = null;
        String id = Integer.toString(validateId);

        // The unique constraint allows at most one matching row, so the first element is the
        // answer. A miss returns null and logs a warning.
        List<Validate> validates = new Select()
                .from(Validate.class)
                .where("id = ?",id)
                .orderBy(REMOTE_ID + " ASC")
                .execute();

        if(validates != null && !validates.isEmpty()) {
            validate = validates.get(0);
            int count = validates.size();
            if(count > 1){
                Log.e("com.garrovik.mobileapp", Validate.class.getSimpleName() + " -> " + Validate.class.getSimpleName() + " more then 1, count :" + Integer.toString(count));
            }
        } else {
            Log.w("com.garrovik.mobileapp", Validate.class.getSimpleName() + " -> getById() Not found ID: " + id);
        }
        return validate;
    }

}
