/*
 * Shows parking zones matching the zip typed in a filter box, nearest first, and each row opens
 * its zone through MainActivity. onCreateView clears the filter and takes the active zone numbers
 * from the session's ActiveParkingController when the session is valid. It also reads the 24-hour
 * preference, then builds the controls and registers with ObserverHandler. Each filter change and
 * each PARKING_ZONES_RELOAD event rereads zones with ParkingZone.getAllItemsByZip and sorts them
 * with the static sortByDistance, which MerchantsFragment also uses.
 */
package com.garrovik.mobileapp.gui;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synerex.libs.ctrl.utils.gui.VerticalTextView;
import com.synerex.libs.sys.utils.LocationNearest;
import com.synerex.libs.sys.utils.ObserverHandler;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ActiveParkingController;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.utils.Preferences;
import com.garrovik.mobileapp.webservice.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * this is parking zones list fragment, loads parking zones filtered by zip
 * and shows them in list view.
 */
public class ParkingListFragment extends Fragment implements ObserverHandler.Observer {
	private LinearLayout fragmentView;
	/**
	 * Fragment inflater, stored in onCreateView and used for the adapter's new rows. The adapter's
	 * destroy clears it.
	 */
	private LayoutInflater inlfater;
	private MainActivity activity;
	private ObserverHandler sQLiteObserver;
	private EditText filterByZip;
	private String filteringZip;
	private Garrovik application;
	private ParkingListAdapter parkingListAdapter;
	private ListView parkingListv;
	/**
	 * Starts as an empty list and is replaced only when the session has an active parking
	 * controller. getView checks each zone's number against it to pick the icon.
	 */
	private List<String> activeParkingszoneNumbers;
	private TextView noInformationTxtv;
	ActiveParkingController activeParkingController;
	/**
	 * Read once per view creation from the "show_24_hours_parking" preference and passed to
	 * getMapIcon for every row.
	 */
	private boolean show24Location;
	private Preferences preferences;
	
	/**
	 * All rows share one click listener made in the constructor. getView stores each row's
	 * position as its tag so the listener can find the zone at click time.
	 */
	private class ParkingListAdapter extends ArrayAdapter<ParkingZone> {
		private int resource;
		private ParkingZone item;
        private LinearLayout itemLayout;
		private View.OnClickListener itemClickListener;

		public ParkingListAdapter(Context context, int resource) {
			super(context, resource);
			this.resource = resource;
			
			if(null == this.itemClickListener) {
				this.itemClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						ParkingZone item = getItem(position);
						if(item != null) {
							openParkingFragment(item);
						}
					}
				};
			}
		}
		
		/**
		 * On recycled rows the texts, spaces line, tag and listener are set again on each call. A
		 * null item returns the row unchanged.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			this.item = getItem(position);
			
			if(convertView == null) {
				this.itemLayout = (LinearLayout)(inlfater.inflate(resource, null));
			} else {
				this.itemLayout = (LinearLayout)convertView;
			}
			
			if((this.item != null) && (this.itemLayout != null)) {

				TextView titleTxtv 	   = itemLayout.findViewById(R.id.parking_title_txt);
				TextView addressTxtv   = itemLayout.findViewById(R.id.parking_address_txt);
				TextView addressMoreTxtv   = itemLayout.findViewById(R.id.parking_address_more_txt);
				TextView rateTxtv      = itemLayout.findViewById(R.id.parking_rate_txt);

				// A scrolling movement method lets a long rate description scroll within the
				// bounds of its view.
				rateTxtv.setMovementMethod(new ScrollingMovementMethod());

				TextView spacesInfoTxtv = itemLayout.findViewById(R.id.spaces_info);

				titleTxtv.setText(item.name);
				addressTxtv.setText(item.address);
				addressMoreTxtv.setText(ParkingZone.getAddress(this.item));

				// Space counts show only for zones whose isByPlate is false. For example,
				// spacesCount 40 and freeSpacesCount 12 give "Total Spaces: 40. Available Spaces:
				// 12". Locale.US keeps the digits ASCII.
				if(!item.isByPlate) {
					spacesInfoTxtv.setVisibility(View.VISIBLE);
					spacesInfoTxtv.setText(String.format(Locale.US, "Total Spaces: %d. Available Spaces: %d", item.spacesCount, item.freeSpacesCount));
				} else {
					spacesInfoTxtv.setVisibility(View.GONE);
				}

				rateTxtv.setText(item.rateDescription);
				
				ImageView parkingTypeTmgView = itemLayout.findViewById(R.id.cell_parking_type_icon);
				// The icon depends on whether this zone's number is among the active parking zones
				// and on the 24-hour preference. An id of zero or less leaves the current
				// background in place.
				int parkingTypeIconId = item.getMapIcon( activeParkingszoneNumbers.contains(item.number), show24Location );
				if(parkingTypeIconId > 0) {
					parkingTypeTmgView.setBackgroundResource(parkingTypeIconId);
				}

				this.itemLayout.setTag(position);
				this.itemLayout.setOnClickListener(itemClickListener);
			}
			
			return this.itemLayout;
		}
		
		public void setItems(List<ParkingZone> items) {
			clear();
			if(null == items || items.isEmpty()) {
				return;
			}
			for (ParkingZone item : items) {
				add(item);
			} 
		}

		/**
		 * Also clears the fragment's inflater, so no row can be inflated after this. Only
		 * onDestroy calls it.
		 */
		public void destroy() {
			clear();
			this.itemClickListener = null;
			inlfater = null;
			this.itemLayout = null;
			this.item = null;
		}
	}
	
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
		leftVtxtv.setText(getString(R.string.validating_merchants));
		rightVtxtv.setText(getString(R.string.locations));
		
		this.fragmentView = (LinearLayout)inflater.inflate(R.layout.parking_list_fragment, mainContainer, false);
		this.inlfater = inflater;
		
		mainContainer.addView(this.fragmentView);
		
		// The filter starts empty on each view creation, so the first reload queries with an empty
		// zip.
		filteringZip = "";
		activeParkingszoneNumbers = new ArrayList<String>();

		this.activeParkingController = null;
		Session session = Session.getInstance();
		if(session.isValid()) {
			this.activeParkingController = session.getActiveParkingController();
		}
		
		if(this.activeParkingController != null) {
			this.activeParkingszoneNumbers = this.activeParkingController.getParkingZoneNumbers();
		}

		preferences = new Preferences(this.activity);
		show24Location = preferences.getBoolean("show_24_hours_parking");
		
		initControls();
		initObserver();

		return rootView;
	}
	
	private void initObserver() {
		if(sQLiteObserver == null) {
			sQLiteObserver = ObserverHandler.getInstance();
			sQLiteObserver.addObserver(this);
		}
	}
	
	/**
	 * The filter box is cleared before the TextWatcher is attached, so that reset does not trigger
	 * a reload. The explicit reloadAdapter at the end gives the first load. The adapter is reused
	 * if this fragment already holds one.
	 */
	private void initControls() {

		this.noInformationTxtv = fragmentView.findViewById(R.id.no_information_txt_view);
		
		this.filterByZip = fragmentView.findViewById(R.id.filterByZip);
		this.filterByZip.setText("");
		this.parkingListv = fragmentView.findViewById(R.id.parking_listv);

		if(this.parkingListAdapter == null) {
			this.parkingListAdapter = new ParkingListAdapter(this.activity, R.layout.parking_list_item);
		}
		this.parkingListv.setAdapter(this.parkingListAdapter);
		
		this.filterByZip.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Runs on every edit, so each typed or deleted character rereads and resorts the
			// zones.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filteringZip = s.toString();
				reloadAdapter();
			}
		});
		
		reloadAdapter();
	}
	
	private void listViewIsEmptyNotice(boolean isEmpty) {
		this.parkingListv.setVisibility((isEmpty) ? View.GONE : View.VISIBLE);
		this.noInformationTxtv.setVisibility((isEmpty) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * sort near location first
	 */
	public static void sortByDistance(List items) {

		Location currentLocation = Garrovik.getRunningInstance().getLocationHandler().getLastKnownLocation();
		
		if( (null == currentLocation) || (null == items) ) {
			return;
		}
		LocationNearest nearestLocation = new LocationNearest();
		nearestLocation.setLocation(currentLocation);
		nearestLocation.sorteByNearestLocation(items, false);
		
	}
	
	private void reloadAdapter() {
		if(parkingListAdapter != null) {
			List<ParkingZone> items = ParkingZone.getAllItemsByZip(filteringZip);
			
			sortByDistance(items);
			this.parkingListAdapter.setItems(items);
			listViewIsEmptyNotice(this.parkingListAdapter.isEmpty());
		}
	}
	
	private void openParkingFragment(ParkingZone item) {
		if(activity != null) {
			this.activity.openCurrentParkingZone(item);
		}
	}

	/**
	 * Only PARKING_ZONES_RELOAD, matched ignoring case, reloads. A null event and any other event
	 * are ignored.
	 */
	@Override
	public void update(String event) {
		if(null != event && (event.compareToIgnoreCase("PARKING_ZONES_RELOAD") == 0)) {
			reloadAdapter();
		}
	}
	
	/**
	 * Unregisters first so no reload event reaches the adapter while it is being destroyed, then
	 * drops the adapter so reloadAdapter does nothing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(sQLiteObserver != null) {
			sQLiteObserver.removeObserver(this);
		}
		if(parkingListAdapter != null) {
			parkingListAdapter.destroy();
		}
		parkingListAdapter = null;
		application 	   = null;
	}
}
