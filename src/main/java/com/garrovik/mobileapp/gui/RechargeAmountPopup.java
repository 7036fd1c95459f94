/*
 * Popup that lets the user pick a recharge amount from a radio group and reports the choice to a
 * delegate. show stores the current amount, centres a fixed 300 by 400 window and wires the views.
 * Change passes the selected ERecharge to the delegate and Cancel reports cancellation, both after
 * dismissing.
 */
package com.garrovik.mobileapp.gui;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.utils.gui.DisplayUtil;

public class RechargeAmountPopup extends PopupWindows
{
	public static final int WIDTH = 300;
	public static final int HEIDHT = 400;
	private Point displaySize;
	private Button cancelBtn;
	private Button changeBtn;
	private RadioGroup radioGroup;
	/**
	 * Starts as the value given to show and follows each radio change through ERecharge.get; stays
	 * null if none was given and nothing gets checked.
	 */
	private ERecharge currRecharge;
	private Delegate delegate;

	public RechargeAmountPopup(Context context) {
		super(context);
		this.context = context;
		setContentView(R.layout.recharge_amount_popup);
	}

	private void initViews()
	{
		changeBtn = rootView.findViewById(R.id.change_btn);
		cancelBtn = rootView.findViewById(R.id.cancel_btn);
		radioGroup = rootView.findViewById(R.id.radio_group);
		// The listener is attached before the preselection below, so checking a button can also
		// run it and map the id back through ERecharge.get.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				currRecharge = ERecharge.get(checkedId);
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (delegate != null)
					delegate.onCancel();
			}
		});
		changeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, so the delegate acts after the popup is gone; with no delegate
				// the choice is dropped.
				dismiss();
				if (delegate != null)
					delegate.onChange(currRecharge);
			}
		});

		if (currRecharge != null) {
			radioGroup.check(currRecharge.getCode());
		}
	}

	public void show(View anchor, ERecharge recharge) {
		currRecharge = recharge;

		displaySize = DisplayUtil.getSize(context);

		setWidth(WIDTH);
		setHeight(HEIDHT);
		// With a 1080-wide display and width 300, x is 540 - 150 = 390.
		setXPos(displaySize.x / 2 - width / 2);
		setYPos(displaySize.y / 2 - height / 2);

		initViews();
		super.show(anchor);
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Button callbacks; onChange can receive null when no amount is selected.
	 */
	public interface Delegate {
		void onCancel();
		void onChange(ERecharge erecharge);
	}
}
