/*
 * Fills list rows from PassbookItem entries: getView inflates or reuses a LinearLayout row, binds
 * icon, title and optional subtitle, and tags the row with its position. One shared click listener
 * reads that tag and passes the position to the OnItemClickListener given through
 * setOnItemClickListener, if there is one. setItems replaces the whole content, and destroy clears
 * it along with the last bound row and item.
 */
package com.garrovik.mobileapp.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.PassbookItem;

import java.util.List;

/**
 * Adapter for passes and permits list in {@link PassbookFragmentHost}
 *
 * @see {@link ArrayAdapter}, {@link PassbookFragmentHost}
 *
 */
public class PassbookAdapter extends ArrayAdapter<PassbookItem> {

	/* adapters to disapatch item's click to parent element */
	static public interface OnItemClickListener {
		void onItemClick(int position);
	}

	private int resource;
	private LayoutInflater inlfater;
	private LinearLayout itemLayout;
	/**
	 * Holds only the item from the latest getView call; each call overwrites it.
	 */
	private PassbookItem item;
	private View.OnClickListener onClickListener;
	private OnItemClickListener onItemClickListener;

	public PassbookAdapter(Context context, int resource) {
		super(context, resource);
		this.resource = resource;
		this.inlfater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Created once and attached to every row, so rows are told apart only by the Integer
		// position tag that getView sets.
		this.onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				// Clicks made before a listener is set are dropped.
				if (null != onItemClickListener) {
					onItemClickListener.onItemClick(position);
				}

			}
		};
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		item = getItem(position);

		if (convertView == null) {
			itemLayout = (LinearLayout) this.inlfater.inflate(this.resource,
					null);
		} else {
			itemLayout = (LinearLayout) convertView;
		}

		/* we requere this to dispath item's onclick event to parent */
		itemLayout.setTag(Integer.valueOf(position));
		itemLayout.setOnClickListener(onClickListener);

		ImageView qr_codeImg = (ImageView) itemLayout
				.findViewById(R.id.qr_code_imgv);
		TextView nameTxtv = (TextView) itemLayout
				.findViewById(R.id.passbook_txtv);
		TextView subTxtv = (TextView) itemLayout
				.findViewById(R.id.passbook_sub_txtv);

		if (null != item) {
			// A non-positive iconId shows the layout's own permit icon, so a recycled row does not
			// keep the icon of an earlier item.
			if (item.iconId > 0) {
				qr_codeImg.setImageResource(item.iconId);
			} else {
				qr_codeImg.setImageResource(R.drawable.permit);
			}
			// A null subtitle collapses its view with GONE, and a recycled row gets VISIBLE back
			// when the next item has one.
			if (null != item.passbookSub) {
				subTxtv.setText(item.passbookSub);
				subTxtv.setVisibility(View.VISIBLE);
			} else {
				subTxtv.setVisibility(View.GONE);
			}
			nameTxtv.setText(item.passbook);
		}
		return itemLayout;
	}

	public void setItems(List<PassbookItem> items) {
		clear();
		// A null or empty list leaves the adapter empty after clear().
		if (items != null && !items.isEmpty()) {
			for (PassbookItem item : items) {
				add(item);
			}
		}
	}

	/**
	 * Empties the adapter and drops the references kept from the last getView call.
	 */
	public void destroy() {
		clear();
		this.itemLayout = null;
		this.item = null;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

}
