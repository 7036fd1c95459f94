/*
 * Stand-in for ActiveAndroid's Select: a small working replacement written for this project.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts "SELECT * FROM table" for a model class.
 */
public final class Select {

    public Select() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
