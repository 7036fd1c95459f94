/*
 * Lists merchants inside the shared two-label fragment frame and reloads them whenever the shared
 * ObserverHandler reports a validation or rate reload. onCreateView adds the merchant list layout
 * to the frame, then builds and fills the adapter, and then registers as an observer. onDestroy
 * unregisters and empties the adapter. Each load takes Merchant.getAllItems(true), orders it with
 * ParkingListFragment.sortByDistance and trims it with HotPromotionsAnimation.respectDistance. It
 * then shows either the list or the no-information text. Row buttons hand control to MainActivity.
 */
package com.garrovik.mobileapp.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synerex.libs.ctrl.utils.gui.VerticalTextView;
import com.synerex.libs.sys.utils.ObserverHandler;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.Merchant;
import com.garrovik.mobileapp.utils.Preferences;
import com.garrovik.mobileapp.utils.gui.HotPromotionsAnimation;

import java.util.List;

/**
 * this is valid merchants fragment
 * shows merchants sorted by distance to the current location,
 * limited by the promotions distance from preferences.
 * every merchant shows shop and/or validate buttons by its merchant type.
 */
public class MerchantsFragment extends Fragment implements ObserverHandler.Observer {

	private LinearLayout fragmentView;
	/**
	 * Host activity, cast to MainActivity in onCreateView, so the host must be one. The row
	 * buttons and the Preferences built on each reload read it, so they need the view to have been
	 * created first.
	 */
	private MainActivity activity;
	private ObserverHandler sQLiteObserver;

	private Garrovik application;
	private MerchantAdapter merchantAdapter;

	private ListView parkingListv;
	private TextView noInformationTxtv;

	/**
	 * Binds merchants to rows of the layout given at construction. item and itemLayout are
	 * overwritten by every getView call, so they only hold the row built last.
	 */
	private class MerchantAdapter extends ArrayAdapter<Merchant> {
		private LayoutInflater inlfater;
		private Merchant item;
		private int resource;
        private LinearLayout itemLayout;

		public MerchantAdapter(Context context, int resource) {
			super(context, resource);
			this.resource = resource;
			this.inlfater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}
		
		/**
		 * Reuses convertView when the list hands one back and otherwise inflates a new row. A null
		 * item returns the row as it is. Otherwise both button listeners are set again, and every
		 * branch sets both button visibilities, so a recycled row never keeps another merchant's
		 * buttons.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			item = getItem(position);
			
			if(convertView == null) {
				itemLayout = (LinearLayout)(inlfater.inflate(resource, null));
			} else {
				itemLayout = (LinearLayout)convertView;
			}
			
			if(item != null) {
				TextView titleTxtv = itemLayout.findViewById(R.id.parking_title_txt);
				TextView addressTxtv = itemLayout.findViewById(R.id.parking_address_txt);
				TextView phoneTxtv = itemLayout.findViewById(R.id.parking_phone_txt);

				Button shopBtn = itemLayout.findViewById(R.id.cell_shop_btn);
				Button validateBtn = itemLayout.findViewById(R.id.cell_validate_btn);
				shopBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Started through the activity so the result reaches MainActivity with
						// ScanActivity.REQUEST_CODE. This listener does not use the row's
						// merchant.
						Intent intent = new Intent(activity, ScanActivity.class);
						intent.putExtra(ScanActivity.MODE_EXTRA, ScanActivity.SHOP_MODE);
						activity.startActivityForResult(intent, ScanActivity.REQUEST_CODE);
					}
				});
				validateBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.validateBtnOnClick(v);
					}
				});

				TextView distanceTxtv = itemLayout.findViewById(R.id.spaces_info);
				distanceTxtv.setVisibility(View.GONE);

				titleTxtv.setText(item.name);

				// Joins the non-empty parts with a comma after each one but the zipcode. For
				// example, "1 Elm", "Reno", "NV" and "89501" give "1 Elm, Reno, NV, 89501". A
				// missing part is skipped together with its separator.
				String txt = new String();
                if(item.address != null && item.address.length() > 0) {
                    txt += item.address + ", ";
                }
                if(item.city != null && item.city.length() > 0) {
                    txt += item.city + ", ";
                }
                if(item.state != null && item.state.length() > 0) {
                    txt += item.state + ", ";
                }
                if(item.zipcode != null && item.zipcode.length() > 0) {
                    txt += item.zipcode;
                }
				addressTxtv.setText(txt);
				// With no phone the text is cleared, so a recycled row does not keep the previous
				// merchant's phone.
				if(item.phone != null && item.phone.length() > 0) {
					phoneTxtv.setText("Phone:" + item.phone);
				} else {
					phoneTxtv.setText("");
				}

				// The stored merchantType is mapped to an enum. VALID shows only validate, SHOP
				// only shop and SHOP_VALID both, while any other type hides both buttons.
				Merchant.EMerchantType type = Merchant.EMerchantType.getType(item.merchantType);
				switch(type) {
					case VALID: {
						shopBtn.setVisibility(View.GONE);
						validateBtn.setVisibility(View.VISIBLE);
						break;
					}

					case SHOP: {
						shopBtn.setVisibility(View.VISIBLE);
						validateBtn.setVisibility(View.GONE);
						break;
					}

					case SHOP_VALID: {
						shopBtn.setVisibility(View.VISIBLE);
						validateBtn.setVisibility(View.VISIBLE);
						break;
					}

					default: {
						shopBtn.setVisibility(View.GONE);
						validateBtn.setVisibility(View.GONE);
						break;
					}
				}
			} 

			return itemLayout;
		}
		
		public void setItems(List<Merchant> items) {
			clear();
			if(null == items || items.isEmpty()) {
				return;
			}
			for (Merchant item : items) {
				add(item);
			} 
		}
		
		/**
		 * Empties the rows and drops the inflater, so the adapter must not bind rows afterwards.
		 * onDestroy calls it and then discards the adapter.
		 */
		public void destroy() {
			clear();
			inlfater = null;
			itemLayout = null;
			item = null;
		}

	}
	
	/**
	 * The activity is stored before initControls because the first reload builds Preferences from
	 * it, and the observer is registered only after that first load. The frame is inflated with
	 * attachToRoot false because the fragment framework attaches the returned view itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		this.activity = (MainActivity)getActivity();
		if(application == null) {
			application = (Garrovik)(activity.getApplication());
		}
		
		RelativeLayout rootView = (RelativeLayout)inflater.inflate(R.layout.fragment_layout, container, false);

		RelativeLayout mainContainer = rootView.findViewById(R.id.main_container_layout);
		VerticalTextView leftVtxtv = rootView.findViewById(R.id.sketch_left_txt);
		VerticalTextView rightVtxtv = rootView.findViewById(R.id.sketch_right_txt);
		leftVtxtv.setText(getString(R.string.locations));
		rightVtxtv.setText(getString(R.string.parking_listings));

		this.fragmentView = (LinearLayout)inflater.inflate(R.layout.merchant_list_fragment, mainContainer, false);
		
		mainContainer.addView(this.fragmentView);
		initControls();
		initObserver();
		
		return rootView;
	}
	
	private void initControls() {
		this.noInformationTxtv = fragmentView.findViewById(R.id.no_information_txt_view);
		this.parkingListv = fragmentView.findViewById(R.id.parking_listv);

		this.merchantAdapter = new MerchantAdapter(getActivity(), R.layout.merchant_list_item);
		this.parkingListv.setAdapter(merchantAdapter);
		
		reloadAdapter();
	}
	
	private void initObserver() {
		if(sQLiteObserver == null) {
			sQLiteObserver = ObserverHandler.getInstance();
			sQLiteObserver.addObserver(this);
		}
	}
	
	private void listViewIsEmptyNotice(boolean isEmpty) {
		this.parkingListv.setVisibility((isEmpty) ? View.GONE : View.VISIBLE);
		this.noInformationTxtv.setVisibility((isEmpty) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Sorting runs before respectDistance, and emptiness is judged on the list left after both
	 * steps. With no known location, sortByDistance leaves the order as read. The null check skips
	 * calls made before initControls or after onDestroy.
	 */
	private void reloadAdapter() {
		if(merchantAdapter != null) {
			List<Merchant> items = Merchant.getAllItems(true);

			ParkingListFragment.sortByDistance(items);
			HotPromotionsAnimation.respectDistance(items, new Preferences(this.activity).getPromotionsDistance());
			merchantAdapter.setItems(items);
			listViewIsEmptyNotice(merchantAdapter.isEmpty());
		}
	}

	/**
	 * Event names are matched ignoring case. A null event or any other event, such as
	 * PARKING_ZONES_RELOAD, is ignored.
	 */
	@Override
	public void update(String event) {
		if(null != event && (event.compareToIgnoreCase("VALIDATION_RELOAD") == 0
				|| event.compareToIgnoreCase("RATES_RELOAD") == 0)) {
			reloadAdapter();
		}
	}
	
	/**
	 * Unregisters before destroying the adapter so a later event cannot reach it, then drops the
	 * adapter so reloadAdapter does nothing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(sQLiteObserver != null) {
			sQLiteObserver.removeObserver(this);
		}
		if(merchantAdapter != null) {
			merchantAdapter.destroy();
		}
		merchantAdapter = null;
		application 				= null;
	}
}
