/*
 * Stand-in for ActiveAndroid's Cache: a small working replacement written for this project. It
 * holds the application context and the table description of each model class.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
    private static volatile Context sContext;
    private static final Map<Class<? extends Model>, TableInfo> sTableInfos = new ConcurrentHashMap<>();

    private Cache() {
    }

    /**
     * The application context given to ActiveAndroid.initialize, or null before that.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * Describes the model's table. The first call for a class after initialize also creates its
     * table if needed, so a model the start-up scan did not find still gets its table on first use.
     * No lock is held while the table is created: another thread may own the database in a
     * transaction, and CREATE TABLE IF NOT EXISTS may safely run twice.
     */
    public static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = sTableInfos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            SQLiteDatabase db = ActiveAndroid.sDatabase;
            if (db == null) {
                // Not initialised yet: the name is known, the table is made after initialize.
                return info;
            }
            info.createTable(db);
            TableInfo previous = sTableInfos.putIfAbsent(type, info);
            if (previous != null) {
                info = previous;
            }
        }
        return info;
    }

    public static String getTableName(Class<? extends Model> type) {
        return getTableInfo(type).getTableName();
    }

    static void setContext(Context context) {
        sContext = context;
    }

    static void clear() {
        sTableInfos.clear();
        sContext = null;
    }
}
