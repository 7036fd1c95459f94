/*
 * Centered popup that lets the user pick a new state for one license plate and sends the change to
 * the server. show() sizes and centers the window, fills in the plate text and a non-cyclic wheel
 * of all states, then wires up a LicensePlateEditManager. Confirm sends an "update_license_state"
 * request with the plate, old state and chosen state, and makes the button unclickable. When the
 * matching result comes back, the plate object is updated in place, the caller's PopupDelegate is
 * told, and the popup dismisses; any result or error makes the button clickable again.
 */
package com.garrovik.mobileapp.gui;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.LicensePlateGson;
import com.garrovik.mobileapp.data.State;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.WheelView;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.adapters.HashWheelAdapter;
import com.garrovik.mobileapp.utils.gui.DisplayUtil;
import com.garrovik.mobileapp.webservice.LicensePlateEditManager;
import com.garrovik.mobileapp.webservice.Session;

import java.util.HashMap;
import java.util.Map;

public class StateSelectPopup extends PopupWindows {

	public static final int WIDTH = 300;
	public static final int HEIGHT = 400;
	
	private LicensePlateGson licensePlateGson;
	private Point displaySize;
	private TextView licensePlateTxtv;
	private WheelView stateWheel;
	private HashWheelAdapter stateWheelAdapter;
	private Button confirmBtn;
	private PopupDelegate popupDelegate;
	
	/**
	 * State id chosen on the last Confirm, kept so managerResult can apply it to the plate once
	 * the server accepts the change.
	 */
	private String newStateId;
	private LicensePlateEditManager licensePlateEditManager;

	public interface PopupDelegate {
		public void OnSelected(LicensePlateGson licensePlateGson);
	}
	
	public StateSelectPopup(Context context) {
		super(context);
		setContentView(R.layout.state_select_popup);
	}
	
	public void show(View anchor, LicensePlateGson licensePlateGson){
		// With no anchor or an invalid session the popup dismisses instead of showing, which also
		// clears the delegate and manager.
		if(anchor != null && !Session.isInvalid()){
			this.licensePlateGson = licensePlateGson;
			this.displaySize = DisplayUtil.getSize(context);
			this.setWidth(WIDTH);
			this.setHeight(HEIGHT);
			// Centering uses half the display minus half the popup; for example, a 1080-wide
			// display and a 300-wide popup give x = 540 - 150 = 390.
			this.setXPos((displaySize.x / 2) - (this.width / 2));
			this.setYPos((displaySize.y / 2) - (this.height / 2));
			this.initControls();
			this.initManagers();
			super.show(anchor);
		}else
			this.dismiss();
	}
	
	private void initManagers() {
		// The manager is created once and dropped in dismiss(), so showing the popup again after a
		// dismiss builds a new one.
		if(licensePlateEditManager == null){
			licensePlateEditManager = new LicensePlateEditManager(this.context);
			licensePlateEditManager.setDelegate(new RequestManager.Delegate(){
				@Override
				@SuppressWarnings("unchecked")
				public void managerResult(HashMap<String, Object> result) {
					// Only an "action" value equal to "update_license_state", ignoring case,
					// counts as success; any other result just unblocks the button.
					if(result != null && !result.isEmpty() && result.containsKey("action"))
						if(((String)result.get("action")).compareToIgnoreCase("update_license_state") == 0){
							if(licensePlateGson != null){
								licensePlateGson.setState(newStateId);
								if(popupDelegate != null)
									popupDelegate.OnSelected(licensePlateGson);
							}
							dismiss();
						}
					setUnBlockControls();
				}

				@Override
				public void managerError(String error, String errorNo) {
					if(error != null && error.length() > 0){
						Toast.makeText(context, error, Toast.LENGTH_LONG).show();
					}
					setUnBlockControls();
				}});
		}		
	}

	private void initControls() {
		licensePlateTxtv = this.rootView.findViewById(R.id.license_plate_txtv);
		stateWheel = this.rootView.findViewById(R.id.state_wheel);
		confirmBtn = this.rootView.findViewById(R.id.confirm_btn);
		
		licensePlateTxtv.setText(this.licensePlateGson.formatted());
		
		stateWheelAdapter = new HashWheelAdapter(this.context, State.getAllItems());
		stateWheel.setCyclic(false);
		stateWheel.setViewAdapter(stateWheelAdapter);
		
		confirmBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void confirm() {
		if(this.licensePlateEditManager != null && this.licensePlateGson != null){
			// The wheel adapter is built from State.getAllItems(), and its current item is read as
			// a map entry whose key is the state id.
			Map.Entry<String, String> selectedState = (Map.Entry<String, String>) stateWheel.getCurrentItem();
			String selectedStateId = selectedState.getKey().toString();
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("action", "update_license_state");
			parameters.put("license_plate", this.licensePlateGson.getPlate());
			parameters.put("old_state", this.licensePlateGson.getState());
			parameters.put("new_state", selectedStateId);
			// Blocking the button before the request prevents a second Confirm while one is
			// pending; both delegate callbacks unblock it.
			setBlockControls();
			this.licensePlateEditManager.request(parameters);
			this.newStateId = selectedStateId;
		}
	}

	public void setPopupDelegate(PopupDelegate popupDelegate) {
		this.popupDelegate = popupDelegate;
	}
	
	private void setBlockControls() {
		this.confirmBtn.setClickable(false);
	}
	
	private void setUnBlockControls() {
		this.confirmBtn.setClickable(true);
	}
	
	@Override
	public void dismiss() {
		this.stateWheelAdapter = null;
		this.popupDelegate = null;
		// A callback arriving after dismiss finds popupDelegate null and so does not notify the
		// caller.
		this.licensePlateEditManager = null;
		super.dismiss();
	}
}
