/*
 * Centered read-only receipt popup for one parking session, showing zone, space, plate and three
 * amounts. show() does nothing for a null session; otherwise it sizes and centers the window,
 * fills the views from the session and shows it. The Close button only dismisses.
 */
package com.garrovik.mobileapp.gui;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ParkingSessionInfoGson;
import com.garrovik.mobileapp.utils.gui.DisplayUtil;

public class TransactionRecValidatePopup extends PopupWindows {
	
	//UI Constants
	private static final int WIDTH = 300;
	/**
	 * Popup size used in show(); the window is centered by subtracting half of it from half the
	 * display size.
	 */
	public static final int HEIGHT = 350;
	
	//UI Variables
	private Context context;
	private Point displaySize;
	private Button closeBtn;
	private TextView parkingZoneTxtv;
	private TextView spaceNumberTxtv;
	private TextView licensePlateTxtv;
	private TextView parkingFeeTxtv;
	private TextView discountTxtv;
	private TextView totalTxtv;
	
	//Others
	private ParkingSessionInfoGson parkingSessionInfoGson;

	public TransactionRecValidatePopup(Context context) {
		super(context);
		this.context = context;
		setContentView(R.layout.transaction_rec_validate_popup);
	}
	
	public void show(View anchor, ParkingSessionInfoGson parkingSessionInfoGson){
		if(parkingSessionInfoGson != null){
			this.parkingSessionInfoGson = parkingSessionInfoGson;
			this.displaySize = DisplayUtil.getSize(this.context);

			this.setWidth(WIDTH);
			this.setHeight(HEIGHT);
			this.setXPos((displaySize.x / 2) - (this.width / 2));
			this.setYPos((displaySize.y / 2) - (this.height / 2));

			initControls();
			
			super.show(anchor);
		}
	}
	
	private void initControls() {
		parkingZoneTxtv = this.rootView.findViewById(R.id.parking_zone_txtv);
		spaceNumberTxtv = this.rootView.findViewById(R.id.space_number_txtv);
		licensePlateTxtv = this.rootView.findViewById(R.id.license_plate_txtv);
		discountTxtv = this.rootView.findViewById(R.id.discount_txtv);
		parkingFeeTxtv = this.rootView.findViewById(R.id.parking_fee_txtv);
		totalTxtv = this.rootView.findViewById(R.id.total_txtv);
		
		closeBtn = this.rootView.findViewById(R.id.close_btn);
		
		parkingZoneTxtv.setText(parkingSessionInfoGson.getZoneNumber());
		spaceNumberTxtv.setText(parkingSessionInfoGson.getSpaceNumber());
		// The plate line joins the state and the plate with a space, the same layout as the
		// transaction rows.
		licensePlateTxtv.setText(parkingSessionInfoGson.getState() + " " + parkingSessionInfoGson.licensePlate);

		// Amounts are divided by 100 and shown with a dollar sign and two decimals; for example,
		// 1250 becomes 12.5 and prints as "$12.50". The float cast comes first so the division is
		// not integer division, which would give 12.
		parkingFeeTxtv.setText(String.format("$%.2f", (float) parkingSessionInfoGson.parkingFee / 100));

		totalTxtv.setText(String.format("$%.2f", (float) parkingSessionInfoGson.total / 100));

		discountTxtv.setText(String.format("$%.2f", (float) parkingSessionInfoGson.discount / 100));

		closeBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
}
