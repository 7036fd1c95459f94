/*
 * Exposes an array as wheel rows: the row count is the array length, and each row's text is the
 * element itself when it is a CharSequence, otherwise its toString().
 */
package com.garrovik.mobileapp.gui.customviews.wheelwidget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	protected T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);

		this.items = items;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < items.length) {
			T item = items[index];
			if (item instanceof CharSequence) {
				return (CharSequence) item;
			}
			return item.toString();
		}
		// An index outside 0..length-1 gives null rather than throwing.
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
}
