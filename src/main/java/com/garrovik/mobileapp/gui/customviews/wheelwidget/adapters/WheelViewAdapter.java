/*
 * Declares what a wheel adapter supplies: the row count, a view for each index that may reuse a
 * given view, an empty-item view, data-set observer registration, and the item object for an
 * index.
 */
package com.garrovik.mobileapp.gui.customviews.wheelwidget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    int getItemsCount();

    View getItemView(int index, View convertView, ViewGroup parent);

    View getEmptyItem(View convertView, ViewGroup parent);

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);

    Object getItem(int index);
}
