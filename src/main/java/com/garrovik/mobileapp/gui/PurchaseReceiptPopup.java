/*
 * Shows a centred receipt popup for one transaction: date, amount and vendor, plus zone, space and
 * plate rows when the type is validation. show stores the transaction and sizes and places the
 * window. initControls then fills the views from that stored transaction before the base class
 * displays it, so the transaction must be set first.
 */
package com.garrovik.mobileapp.gui;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.Transaction;
import com.garrovik.mobileapp.utils.DateFormatter;
import com.garrovik.mobileapp.utils.gui.DisplayUtil;

public class PurchaseReceiptPopup extends PopupWindows {

	/**
	 * Heights for a plain receipt and for a validation receipt, which needs room for the extra
	 * rows.
	 */
	private static final int HEIDHT = 350;
	private static final int VALIDATION_HEIDHT = 400;
	private static final int WIDTH = 300;
	private Button closeBtn;
	private TextView amountTxtv, vendorTxtv;
	private TextView dateTxtv;

	private Point displaySize;

	private Context context;
	private Transaction transaction;

	private LinearLayout validateLyt;
	private TextView parkingZoneTxtv, spaceNumberTxtv, licensePlateTxtv;

	public PurchaseReceiptPopup(Context context) {
		super(context);
		this.context = context;
		setContentView(R.layout.purchase_receipt_popup);
	}

	public void show(View anchor, Transaction transaction) {
		// A null transaction or context shows nothing.
		if (transaction == null || context == null)
			return;

		this.transaction = transaction;

		displaySize = DisplayUtil.getSize(context);

		int popupHeight;
		// Type matching ignores case, and a null type counts as a plain receipt.
		if (transaction.type != null && transaction.type.compareToIgnoreCase("validation") == 0)
			popupHeight = VALIDATION_HEIDHT;
		else
			popupHeight = HEIDHT;
		setWidth(WIDTH);
		setHeight(popupHeight);
		// Centred as half the display minus half the popup: with a 1080 by 1920 display, width 300
		// and height 400, x is 390 and y is 760.
		setXPos(displaySize.x / 2 - width / 2);
		setYPos(displaySize.y / 2 - height / 2);

		initControls();
		super.show(anchor);
	}

	private void initControls() {
		dateTxtv = rootView.findViewById(R.id.date_txtv);
		closeBtn = rootView.findViewById(R.id.close_btn);
		amountTxtv = rootView.findViewById(R.id.amount_txtv);
		vendorTxtv = rootView.findViewById(R.id.vendor_txtv);
		
		dateTxtv.setText(DateFormatter.getTime(transaction.datetimeUtc, "MM/dd/yyyy hh:mm a"));
		// total is divided by 100 and shown with two decimals, so 1250 gives "$12.50".
		amountTxtv.setText(String.format("$%.2f", transaction.total/100.0f));
		vendorTxtv.setText(transaction.vendor);

		validateLyt = rootView.findViewById(R.id.validate_lyt);
		if (transaction.type != null && transaction.type.compareToIgnoreCase("validation") == 0) {
			validateLyt.setVisibility(View.VISIBLE);
			parkingZoneTxtv = rootView.findViewById(R.id.parking_zone_txtv);
			spaceNumberTxtv = rootView.findViewById(R.id.space_number_txtv);
			licensePlateTxtv = rootView.findViewById(R.id.license_plate_txtv);

			parkingZoneTxtv.setText(transaction.zoneNumber);
			// A null or empty space number leaves the view's current text unchanged.
			if (transaction.spaceNumber != null && !transaction.spaceNumber.isEmpty())
				spaceNumberTxtv.setText(transaction.spaceNumber);

			// State and plate are joined by a space, so "XY" and "123" show as "XY 123".
			licensePlateTxtv.setText(transaction.licenseState + " " + transaction.licensePlate);

		} else {
			validateLyt.setVisibility(View.GONE);
		}

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
