package com.garrovik.mobileapp.gui.customviews.wheelwidget.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for wheel adapters whose items are single lines of text: each item is a centred TextView
 * showing getItemText, and empty slots get the same view with no text, so every row is as tall.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	private static final int TEXT_COLOR = 0xFF101010;
	private static final int TEXT_SIZE_SP = 20;
	private static final int PADDING_DP = 6;

	protected Context context;

	private final List<DataSetObserver> dataSetObservers = new ArrayList<DataSetObserver>();

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	/**
	 * The label of the item at index; null is shown as an empty row.
	 */
	public abstract CharSequence getItemText(int index);

	/**
	 * The item behind the row; by default its label.
	 */
	@Override
	public Object getItem(int index) {
		return getItemText(index);
	}

	@Override
	public View getItemView(int index, View convertView, ViewGroup parent) {
		// Indices outside 0..getItemsCount()-1 give null instead of throwing.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		TextView view = getTextView(convertView);
		CharSequence text = getItemText(index);
		// A recycled view may still hold an earlier label, so the text is always set, even to ""
		// for null.
		view.setText(text != null ? text : "");
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		TextView view = getTextView(convertView);
		// Clears whatever label a recycled view still shows.
		view.setText("");
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// The list keeps duplicates, and unregistering removes one occurrence.
		dataSetObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservers.remove(observer);
	}

	private TextView getTextView(View convertView) {
		// A recycled TextView is returned as it is. Only new views get the styling below.
		if (convertView instanceof TextView) {
			return (TextView) convertView;
		}
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		// one line via maxLines, not singleLine: a single-line (scrolling) TextView centres its text
		// only when attached, and the wheel draws its rows detached
		view.setMaxLines(1);
		view.setEllipsize(TextUtils.TruncateAt.END);
		view.setTextColor(TEXT_COLOR);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
		// Converts dp to pixels for this screen. For example, 6 dp at density 2.0 gives 12 px, and
		// the cast drops any fraction.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP,
				context.getResources().getDisplayMetrics());
		view.setPadding(padding, padding, padding, padding);
		return view;
	}
}
