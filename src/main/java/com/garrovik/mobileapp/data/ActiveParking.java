/*
 * ActiveAndroid table row for one active parking session, stored per login and keyed by parking
 * session id. Each row can own a JPEG image on disk. The image path is built from the table name
 * and the session id, so saveBitmap, getBitmapPath and deleteFile all point at the same file.
 * Static queries look up rows by session or by login.
 */
package com.garrovik.mobileapp.data;

import android.graphics.Bitmap;
import android.util.Log;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.synerex.libs.sys.utils.BitmapTools;
import com.garrovik.mobileapp.utils.data.DatabaseUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

@Table(name = ActiveParking.TABLENAME)
public class ActiveParking extends Model{
    public static final String TABLENAME = "ActiveParking";
    @Column(name = "login")
    public String login;
    @Column(name = "zone_number")
    public String zoneNumber;
    @Column(name = "space_number")
    public String spaceNumber;
    /**
     * Unique with REPLACE on conflict, so inserting a second row for a session replaces the first
     * instead of failing.
     */
    @Column(name = "parking_session", unique = true, onNullConflict = Column.ConflictAction.ROLLBACK, onUniqueConflict = Column.ConflictAction.REPLACE, notNull = true, index = true)
    public int parkingSession;
    @Column(name = "type")
    public String type;


    @Column(name = "license_plate")
    public String licensePlate;
    @Column(name = "license_state")
    public String licenseState;
    @Column(name = "started_at")
    public long startedAt;
    @Column(name = "ended_at")
    public long endedAt;

    public static final int DEFAULT_QUALITY_FOTO = 80;
    /**
     * The path is the images storage directory plus a per-session name from DatabaseUtil. It
     * depends only on parkingSession, so set that before any file call.
     */
    private String getFileNameByParkingSession(){
        return (new DatabaseUtil(Cache.getContext())).getImagesStorage()+ File.separator + DatabaseUtil.getFileNameById(TABLENAME, this.parkingSession);
    }
    public void saveBitmap(Bitmap bitmap) throws IOException {
        String fileName = getFileNameByParkingSession();
        // Compresses as JPEG at DEFAULT_QUALITY_FOTO. An IOException while writing goes to the
        // caller.
        BitmapTools.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, DEFAULT_QUALITY_FOTO, fileName);
    }

    public String getBitmapPath() {
        String fileName = getFileNameByParkingSession();
        File file = new File(fileName);
        // Returns null when nothing was saved for this session or when the path names a directory.
        if(file.exists() && file.isFile()){
            return file.getAbsolutePath();
        }else
            return null;
    }
    public void deleteFile(){
        DatabaseUtil.deleteFile(getFileNameByParkingSession());
    }
    //region Database management
    public static ActiveParking getByParkingSession(final int parkingSession){
        // executeSingle yields the first match or null. Since parking_session is unique, at most
        // one row can match.
        return new Select()
                .from(ActiveParking.class)
                .where("parking_session = ?", Integer.toString(parkingSession))
                .executeSingle();
    }

    public static List<ActiveParking> getByLogin(String login){
        return new Select()
                .from(ActiveParking.class)
                .where("login = ?", login)
                .execute();
    }
    /**
     * A null list gives a null map, not an empty one. A repeated session would overwrite the
     * earlier entry.
     */
    public static HashMap<Integer, ActiveParking> getHashByLogin(String login){
        List<ActiveParking> items = getByLogin(login);
        HashMap<Integer, ActiveParking> map = null;

        if(items != null) {
            map = new HashMap<>();
            for (ActiveParking parking : items) {
                map.put(parking.parkingSession, parking);
            }
        }
        return map;
    }

    @Deprecated
    public static ActiveParking getByLoginSingle(String login){
        // A null login or no rows gives null. With several rows it logs a warning and returns the
        // first one.
        ActiveParking parking = null;
        List<ActiveParking> items = null;
        if(login != null) {
            items = getByLogin(login);
            if(items != null && items.size() > 0){
                if(items.size() > 1) {
                    Log.w("com.garrovik.mobileapp", "ActiveParking -> getByLoginSingle() items.size() > 1 ");
                }
                parking = items.get(0);
            }
        }
        return parking;
    }

    public static ActiveParking getFirst(){
        // There is no where or order clause, so the database decides which row comes back.
        return new Select()
                .from(ActiveParking.class)
                .executeSingle();
    }

    //endregion
}
