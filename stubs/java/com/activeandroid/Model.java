/*
 * Stand-in for ActiveAndroid's Model: a small working replacement written for this project. A
 * subclass annotated with @Table is one table; its @Column fields are the columns.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.util.SQLiteUtils;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Base class of stored rows. The local key is the _id column, kept here in a private field (the
 * subclasses use their own public "id" field for the server's id). A Model-typed column stores
 * the referenced row's _id and is loaded back as that row (null when the row is gone).
 */
public abstract class Model {
    private Long mId;

    /**
     * The row's _id, or null while the object has never been saved.
     */
    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row, or updates it when it was loaded or saved before (re-inserting it under the
     * same _id if it has been deleted meanwhile). Null values are written as SQL NULL. The
     * table's ON CONFLICT rules apply, so a unique column set to REPLACE replaces the other row.
     * Returns the row's _id.
     */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        TableInfo info = Cache.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        for (Field field : info.getFields()) {
            putValue(values, TableInfo.getColumnName(field), getFieldValue(field));
        }
        if (mId == null) {
            // ActiveAndroid uses insert, which returns -1 on failure; insertOrThrow throws
            // SQLException instead.
            mId = db.insertOrThrow(info.getTableName(), null, values);
        } else if (db.update(info.getTableName(), values, TableInfo.ID_COLUMN + " = ?",
                new String[]{mId.toString()}) == 0) {
            // When the update hits no row, the row is inserted again under its old _id;
            // ActiveAndroid only updates.
            values.put(TableInfo.ID_COLUMN, mId);
            db.insertOrThrow(info.getTableName(), null, values);
        }
        // Unlike ActiveAndroid, no content-resolver change notification is sent after saving.
        return mId;
    }

    /**
     * Deletes this object's row; does nothing for an object that was never saved.
     */
    public final void delete() {
        if (mId == null) {
            return;
        }
        ActiveAndroid.getDatabase().delete(Cache.getTableName(getClass()), TableInfo.ID_COLUMN + " = ?",
                new String[]{mId.toString()});
    }

    /**
     * Fills _id and the column fields from the cursor's current row; columns the cursor lacks are
     * left as they are, and SQL NULL leaves a primitive field at its default.
     */
    public final void loadFromCursor(Cursor cursor) {
        int idIndex = cursor.getColumnIndex(TableInfo.ID_COLUMN);
        if (idIndex >= 0 && !cursor.isNull(idIndex)) {
            mId = cursor.getLong(idIndex);
        }
        for (Field field : Cache.getTableInfo(getClass()).getFields()) {
            int index = cursor.getColumnIndex(TableInfo.getColumnName(field));
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            Object value;
            if (cursor.isNull(index)) {
                if (type.isPrimitive()) {
                    continue;
                }
                value = null;
            } else if (type == String.class) {
                value = cursor.getString(index);
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == short.class || type == Short.class) {
                value = cursor.getShort(index);
            } else if (type == boolean.class || type == Boolean.class) {
                value = cursor.getInt(index) != 0;
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(index);
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(index);
            } else if (type == byte[].class) {
                value = cursor.getBlob(index);
            } else {
                value = load(type.asSubclass(Model.class), cursor.getLong(index));
            }
            setFieldValue(field, value);
        }
    }

    private static Model load(Class<? extends Model> type, long id) {
        List<Model> rows = SQLiteUtils.rawQuery(type, "SELECT * FROM \"" + Cache.getTableName(type) + "\" WHERE "
                + TableInfo.ID_COLUMN + " = ?", new String[]{Long.toString(id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Model) {
            Long id = ((Model) value).getId();
            if (id == null) {
                values.putNull(column);
            } else {
                values.put(column, id);
            }
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Double || value instanceof Float) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else {
            values.put(column, (byte[]) value);
        }
    }

    private Object getFieldValue(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setFieldValue(Field field, Object value) {
        try {
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
