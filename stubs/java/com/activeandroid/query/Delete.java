/*
 * Stand-in for ActiveAndroid's Delete: a small working replacement written for this project.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts "DELETE FROM table" for a model class.
 */
public final class Delete {

    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
