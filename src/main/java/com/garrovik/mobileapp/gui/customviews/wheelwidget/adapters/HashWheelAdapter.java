/*
 * Backs wheel rows with an array of map entries: each row shows its entry's value through
 * toString(), while getItem returns the whole entry so a caller can also read the key of the
 * chosen row.
 */
package com.garrovik.mobileapp.gui.customviews.wheelwidget.adapters;

import android.content.Context;

import java.util.Map;

public class HashWheelAdapter extends AbstractWheelTextAdapter {
	protected Map.Entry[] items;

	public HashWheelAdapter(Context context, Map.Entry[] items) {
		super(context);

		this.items = items;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < items.length) {
			return items[index].getValue().toString();
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public Map.Entry getItem(int index) {
		if (index >= 0 && index < items.length) {
			return items[index];
		}
		// An index outside 0..length-1 gives null here and in getItemText.
		return null;
	}
}
