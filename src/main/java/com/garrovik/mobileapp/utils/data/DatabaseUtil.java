/*
 * Provides local-storage helpers around ActiveAndroid tables and a private images folder under the
 * app's files directory. Instances built with a Context find or create that folder, write decoded
 * Base64 images into it, and wipe it together with the user's tables. The static helpers need no
 * Context: they delete single files, empty one table and join strings. With the no-argument
 * constructor the context stays null, so the folder-based methods do nothing or yield null.
 */
package com.garrovik.mobileapp.utils.data;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.data.ActiveParking;
import com.garrovik.mobileapp.data.Transaction;
import com.garrovik.mobileapp.data.Validate;
import com.garrovik.mobileapp.utils.AlarmNotification;
import com.garrovik.mobileapp.utils.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class DatabaseUtil {
    public static final String ID_COLUMN = "_id";

    private static final String IMAGE_FOLDER = "images";

    private Context context;
    private Preferences preferences;

    public DatabaseUtil() {
    }

    /**
     * Built from the stored context on the first call and reused after that.
     */
    private Preferences getPreferences() {
        if(preferences == null) {
            preferences = new Preferences(context);
        }
        return preferences;
    }

    public DatabaseUtil(Context context) {
        super();
        this.context = context;
    }

    /**
     * Returns the images folder path and creates the directory if it is absent. Without a context
     * it returns null and creates nothing.
     */
    public String getImagesStorage(){
        String imagesStoragePath = null;
        if(context != null){
            imagesStoragePath = context.getFilesDir().getAbsolutePath() + File.separator + IMAGE_FOLDER;

            File imagesStorageDir = new File(imagesStoragePath);
            if(!imagesStorageDir.exists() || !imagesStorageDir.isDirectory()) {
                imagesStorageDir.mkdir();
            }
        }

        return imagesStoragePath;
    }

    /**
     * Builds the per-item file name, e.g. prefix "zone" and id 7 give "zone_7".
     */
    public static String getFileNameById(final String namePrefix, final int id) {
        return namePrefix + "_" + Integer.toString(id);
    }

    /**
     * Decodes the Base64 text and writes the raw bytes as fileName inside the images folder,
     * replacing any file already there. Nothing happens without a context or with null or empty
     * data, and decode or write errors are only logged.
     */
    public void saveBitmapBase64ToFile(String base64Data, String fileName){

        if(this.context != null && base64Data != null && base64Data.length() > 0) {
            String outputFileName = "";
            try {
                outputFileName = getImagesStorage() + File.separator + fileName;

                byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);
                FileOutputStream writer = new FileOutputStream(new File(outputFileName));
                writer.write(imageBytes);
                writer.flush();
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("com.garrovik.mobileapp", getClass().getName() + " Error save to file : " + outputFileName);
            }
        }
    }

    /**
     * Takes a full path and removes it only when it names an existing regular file. Directories
     * and missing paths are left alone.
     */
    public static void deleteFile(String fileName){
        File file = new File(fileName);
        if(file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Deletes every row of the given model's table. Failures are logged and swallowed, so callers
     * get no signal.
     */
    public static void clearTable(Class model){
        try {
            new Delete()
                    .from(model)
                    .execute();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("com.garrovik.mobileapp", e.toString());
        }
    }

    /**
     * Puts the delimiter between items and wraps each item in wrapChar when wrapChar is non-empty.
     * For example, ["a","b"] with "," and "'" gives "'a','b'", and an empty list gives "". Each
     * element is cast to String, so the list must hold strings.
     */
    public static <T> String joinToStr(final List<T> input, String delimiter, String wrapChar){
        StringBuffer sb = new StringBuffer();
        boolean useWrap = wrapChar != null && wrapChar.length() > 0;

        int length = input.size();
        int lastIndex = length - 1;
        for(int i = 0; i < length; i++)
        {
            String item = (String) input.get(i);

            String workingItem = item;

            if(useWrap){
                workingItem = wrapChar + workingItem + wrapChar;
            }

            if(i < lastIndex){
                workingItem +=  delimiter;
            }

            sb.append(workingItem);
        }

        return sb.toString();
    }

    /**
     * Wipes the transaction, validation and active parking tables and empties the images folder
     * inside one database transaction, then stops the parking alarm.
     */
    public void clearTablesForUser(Garrovik garrovik) {

        File imagesStorageFile;
        try {
            ActiveAndroid.beginTransaction();

            // clear tables

            //delete all transactions
            new Delete()
                    .from(Transaction.class)
                    .execute();

            new Delete()
                    .from(Validate.class)
                    .execute();

            new Delete()
                    .from(ActiveParking.class)
                    .execute();

            // clear image folder

            String imagesStoragePath = getImagesStorage();

            imagesStorageFile = new File(imagesStoragePath);
            // If cleaning throws, or the path is null because there is no context, the catch skips
            // setTransactionSuccessful and endTransaction rolls back the three deletes.
            if(imagesStorageFile.exists() && imagesStorageFile.isDirectory()) {
                FileUtils.cleanDirectory(imagesStorageFile);
            }

            ActiveAndroid.setTransactionSuccessful();

            // This runs after the transaction is marked successful, so an exception here still
            // lets endTransaction commit the deletes.
            AlarmNotification alarmNotification = garrovik.getAlarmNotification();
            if(alarmNotification!=null){
                alarmNotification.stopParking();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Always reached, so the transaction opened above is closed whether or not it was
            // marked successful.
            ActiveAndroid.endTransaction();
        }
    }
}
