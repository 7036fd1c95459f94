/*
 * Stand-in for ActiveAndroid's TableInfo: a small working replacement written for this project.
 * It reads a model's @Table/@Column annotations and creates the matching SQLite table.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Table name and persisted fields of one Model subclass. Every table gets the local key
 * _id INTEGER PRIMARY KEY AUTOINCREMENT (a rowid alias that is never reused, so references to a
 * deleted row do not silently point at a newer one).
 */
public final class TableInfo {
    /**
     * ActiveAndroid's key column defaults to Id; in this stub it is always _id.
     */
    public static final String ID_COLUMN = "_id";

    private final Class<? extends Model> mType;
    private final String mTableName;
    private final List<Field> mFields;

    TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table annotation");
        }
        mType = type;
        mTableName = table.name();

        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    // Fields may be private (ParkingZone.paymentSource).
                    field.setAccessible(true);
                    sqlType(field.getType());
                    fields.add(field);
                }
            }
        }
        mFields = Collections.unmodifiableList(fields);
    }

    public Class<? extends Model> getType() {
        return mType;
    }

    public String getTableName() {
        return mTableName;
    }

    List<Field> getFields() {
        return mFields;
    }

    static String getColumnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    /**
     * INTEGER for whole numbers, booleans and Model references (the referenced row's _id), REAL
     * for floating point, TEXT for strings and BLOB for byte arrays.
     */
    static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class
                || type == boolean.class || type == Boolean.class
                || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        // Enum fields throw here; ActiveAndroid stores them by name.
        throw new IllegalArgumentException("Unsupported column type " + type.getName());
    }

    /**
     * Creates the table and its indexes if they do not exist yet.
     */
    void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS \"").append(mTableName).append("\" (")
                .append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : mFields) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", \"").append(column.name()).append("\" ").append(sqlType(field.getType()));
            if (column.notNull()) {
                sql.append(" NOT NULL ON CONFLICT ").append(column.onNullConflict().name());
            }
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
        }
        sql.append(")");
        db.execSQL(sql.toString());

        for (Field field : mFields) {
            Column column = field.getAnnotation(Column.class);
            if (column.index()) {
                db.execSQL("CREATE INDEX IF NOT EXISTS \"index_" + mTableName + "_" + column.name()
                        + "\" ON \"" + mTableName + "\" (\"" + column.name() + "\")");
            }
        }
    }
}
