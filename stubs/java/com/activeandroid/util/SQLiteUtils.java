/*
 * Stand-in for ActiveAndroid's SQLiteUtils: a small working replacement written for this project,
 * with the two calls the app makes (execSql, rawQuery).
 */
package com.activeandroid.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public final class SQLiteUtils {

    private SQLiteUtils() {
    }

    /**
     * Runs one SQL statement that returns no rows, inside the calling thread's transaction if any.
     */
    public static void execSql(String sql) {
        ActiveAndroid.getDatabase().execSQL(sql);
    }

    /**
     * Runs a query and turns each row into a new instance of type. args may be null, and so may
     * any of its elements: a null element is bound as SQL NULL (which matches nothing under "=").
     * Always returns a mutable list, empty when there are no rows.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> rawQuery(Class<? extends Model> type, String sql, final String[] args) {
        // SQLiteDatabase.rawQuery refuses null arguments, so the values are bound here instead.
        Cursor cursor = ActiveAndroid.getDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        if (args[i] == null) {
                            query.bindNull(i + 1);
                        } else {
                            query.bindString(i + 1, args[i]);
                        }
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);

        List<T> rows = new ArrayList<>();
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model row = constructor.newInstance();
                row.loadFromCursor(cursor);
                rows.add((T) row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return rows;
    }
}
