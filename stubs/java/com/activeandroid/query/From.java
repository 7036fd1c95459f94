/*
 * Stand-in for ActiveAndroid's From: a small working replacement written for this project, with
 * where, orderBy, execute and executeSingle.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The rest of a Select or Delete. Where-arguments are always bound as parameters (as text, so
 * the column's declared type decides how they compare); a null argument is bound as SQL NULL.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private String[] mArgs;
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        mArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            mArgs[i] = args[i] == null ? null : args[i].toString();
        }
        return this;
    }

    /**
     * Sort order of a Select ("name", "id ASC", ...).
     */
    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /**
     * Select: all matching rows as a mutable list (empty when none). Delete: removes all matching
     * rows and returns an empty list.
     */
    public <T extends Model> List<T> execute() {
        String table = quotedTable();
        if (mDelete) {
            execDelete("DELETE FROM " + table + whereSql());
            // ActiveAndroid returns null here and notifies the content resolver; this stub returns
            // an empty list and notifies nothing.
            return new ArrayList<>();
        }
        return SQLiteUtils.rawQuery(mType, "SELECT * FROM " + table + whereSql() + orderBySql(), mArgs);
    }

    /**
     * Select: the first matching row, or null. Delete: removes at most one matching row and
     * returns null.
     */
    public <T extends Model> T executeSingle() {
        String table = quotedTable();
        if (mDelete) {
            execDelete("DELETE FROM " + table + " WHERE " + TableInfo.ID_COLUMN + " IN (SELECT "
                    + TableInfo.ID_COLUMN + " FROM " + table + whereSql() + orderBySql() + " LIMIT 1)");
            return null;
        }
        List<T> rows = SQLiteUtils.rawQuery(mType,
                "SELECT * FROM " + table + whereSql() + orderBySql() + " LIMIT 1", mArgs);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private void execDelete(String sql) {
        if (mArgs == null || mArgs.length == 0) {
            ActiveAndroid.getDatabase().execSQL(sql);
        } else {
            // Unlike rawQuery, execSQL(String, Object[]) accepts null values.
            ActiveAndroid.getDatabase().execSQL(sql, mArgs);
        }
    }

    private String quotedTable() {
        return "\"" + Cache.getTableName(mType) + "\"";
    }

    private String whereSql() {
        return mWhere == null ? "" : " WHERE " + mWhere;
    }

    private String orderBySql() {
        return mOrderBy == null ? "" : " ORDER BY " + mOrderBy;
    }
}
