/*
 * Lists the user's transactions and opens a receipt popup for whichever row is tapped.
 * onCreateView inflates the layout, reads the active-parking controller from the Session, builds
 * and fills the adapter, registers with the shared ObserverHandler, and starts a daemon thread
 * running TransactionsUpdater. A "TRANSACTION_RELOAD" notification refills the list from
 * Transaction.getAllItems() and refreshes the active-parking map, which decides whether a row is
 * drawn green or gray. onDestroy unregisters the observer and empties the adapter.
 */
package com.garrovik.mobileapp.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synerex.libs.sys.utils.ObserverHandler;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ActiveParkingController;
import com.garrovik.mobileapp.data.ActiveParkingGson;
import com.garrovik.mobileapp.data.ParkingSessionInfoGson;
import com.garrovik.mobileapp.data.Transaction;
import com.garrovik.mobileapp.utils.DateFormatter;
import com.garrovik.mobileapp.utils.Preferences;
import com.garrovik.mobileapp.webservice.Session;
import com.garrovik.mobileapp.webservice.TransactionsUpdater;

import java.util.HashMap;
import java.util.List;

public class TransactionFragment extends Fragment implements ObserverHandler.Observer {
	
	//UI Constants
	public static final String ZONE_NUMBER = "Zone #%s";
	
	//UI Variables
	private LinearLayout fragmentView;
	private ListView transactionListv;
	private TransactionAdapter transactionAdapter;
	private MainActivity activity;
	private LayoutInflater inlfater;
	private ObserverHandler sQLiteObserver;
	private TextView noInformationTxtv;
	private Preferences preferences;
	private long priorExpirationTime;
	
	//Active Parking 
	private ActiveParkingController activeParkingController;
	/**
	 * Active parkings keyed by transaction uid and refreshed on each reload; a row whose uid maps
	 * to a non-null entry is drawn green.
	 */
	private HashMap<Integer, ActiveParkingGson> activeParking;
	
	@Override
	public View onCreateView(LayoutInflater inlfater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inlfater, container, savedInstanceState);
		this.activity = (MainActivity) getActivity();
		this.inlfater = inlfater;
		this.fragmentView = (LinearLayout) inlfater.inflate(R.layout.transaction_list_fragment, container, false);
		this.activeParkingController = Session.getInstance().getActiveParkingController();
		this.preferences = new Preferences(activity);
		this.priorExpirationTime = Preferences.getExpirationTime(preferences.getInt("prior_expiration_pref"));

		initControls();
		initObserver();
		transactionsUpdaterThreadStart();

		return fragmentView;
	}

	private void initControls() {
		noInformationTxtv = this.fragmentView.findViewById(R.id.no_information_txt_view);
		
		transactionListv = this.fragmentView.findViewById(R.id.transaction_listv);
		
		transactionAdapter = new TransactionAdapter(getActivity(), R.layout.transaction_list_item);
		transactionListv.setAdapter(transactionAdapter);
		
		// The first fill happens here rather than waiting for a reload notification, so the list
		// or the empty notice is correct as soon as the view appears.
		reloadAdapter();
	}

	private void initObserver() {
		// The null check keeps this fragment from being registered more than once while the field
		// is set; onDestroy removes it again.
		if(sQLiteObserver == null){
			sQLiteObserver = ObserverHandler.getInstance();
			sQLiteObserver.addObserver(this);
		}
	}

	private void transactionsUpdaterThreadStart() {
		TransactionsUpdater transactionsUpdater = new TransactionsUpdater(activity);
		Thread transactionsUpdaterThread = new Thread(transactionsUpdater);
		// As a daemon, the updater thread does not keep the process alive on its own.
		transactionsUpdaterThread.setDaemon(true);
		transactionsUpdaterThread.start();
	}
	
	/**
	 * Exactly one of the list and the no-information text is visible: true shows the notice, false
	 * shows the list.
	 */
	private void listViewIsEmptyNotice(boolean emptyNotice){
		transactionListv.setVisibility(emptyNotice ? View.GONE : View.VISIBLE);
		noInformationTxtv.setVisibility(emptyNotice ? View.VISIBLE : View.GONE);
	}

	@Override
	public void update(String action) {
		if(action != null){
			if(action.compareToIgnoreCase("TRANSACTION_RELOAD") == 0)
				reloadAdapter();
		}
	}

	private void reloadAdapter() {
		// The adapter is null after onDestroy, so a reload notification arriving then does
		// nothing.
		if(transactionAdapter != null){
			// Active parkings are refreshed before the items are set, so the rows drawn for the
			// new items use the current map.
			this.activeParking = activeParkingController.getActiveParkings();
			transactionAdapter.setItems(Transaction.getAllItems());
			listViewIsEmptyNotice(transactionAdapter.isEmpty());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(sQLiteObserver != null)
			sQLiteObserver.removeObserver(this);
		if(transactionAdapter != null)
			transactionAdapter.destroy();
		transactionAdapter = null;
	}
	
	
	//Adapter
	private class TransactionAdapter extends ArrayAdapter<Transaction> {

		private int resource;
		private Transaction item;
		private LinearLayout itemLayout;
		private int listWidth;
		private String parkingTitleDef;
		private View.OnClickListener itemClickListener;
				
		public TransactionAdapter(Context context, int resource) {
			super(context, resource);
			this.resource = resource;
			this.listWidth = transactionListv.getWidth();
			this.parkingTitleDef = "";
			
			if(this.itemClickListener == null){
				this.itemClickListener = new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// The row position is stored as the view's tag in getView, so a recycled
						// row resolves to the item it currently shows.
						int position = (Integer) v.getTag();
						Transaction item = getItem(position);
						if(item != null){
							openPopup(v, item);
						}						
					}
				};
			}
		}
		
		private void openPopup(View anchor, Transaction transaction){
			// The type picks the popup: validation, shop and pass each get their own receipt. Any
			// other non-empty type is shown as a parking session built from the transaction with
			// its zone, and a null or empty type opens nothing.
			if(transaction != null && transaction.type != null && transaction.type.length() > 0){
				if(transaction.type.compareToIgnoreCase("validation") == 0)
					new PurchaseReceiptPopup(activity).show(fragmentView, transaction);
				else if(transaction.type.compareToIgnoreCase("shop") == 0)
					new ShopReceiptPopup(activity).show(fragmentView, transaction);
				else if(transaction.type.compareToIgnoreCase("pass") == 0)
					new PassReceiptPopup(activity).show(fragmentView, transaction);
				else{
					ParkingSessionInfoGson parkingSessionInfoGson = new ParkingSessionInfoGson();
					parkingSessionInfoGson.fillByTransaction(transaction);
					parkingSessionInfoGson.infoType = ParkingSessionInfoGson.InfoType.TRANSACTION_INFO;
					new TransactionReceiptPopup(activity).show(anchor, parkingSessionInfoGson, transaction.parkingZone);
				}
			}
		}

		private void fillItem(Transaction transaction, LinearLayout itemLayout){
			String durationStr = "";
			
			// A zero or negative timestamp shows an empty duration, so a recycled row does not keep
			// another transaction's value.
			if(transaction.datetimeUtc > 0)
				durationStr = DateFormatter.getTime(transaction.datetimeUtc, "MM.dd.yy\nhh:mm a");
			
			TextView parkingTitleTxtv = itemLayout.findViewById(R.id.parking_title_txtv);
			TextView licensePlateTxtv = itemLayout.findViewById(R.id.licence_plate_txtv);
			TextView durationTxtv = itemLayout.findViewById(R.id.duration_txtv);
			ImageView typeImg = itemLayout.findViewById(R.id.type_img);

			typeImg.setImageResource(transaction.getTypeIcon());
			// Each of the three text columns gets a quarter of the list width captured when the
			// adapter was built.
			parkingTitleTxtv.setWidth(this.listWidth / 4);
			licensePlateTxtv.setWidth(this.listWidth / 4);
			durationTxtv.setWidth(this.listWidth / 4);
			
			licensePlateTxtv.setText(transaction.licenseState + " " + transaction.licensePlate);
			
			int color = activity.getResources().getColor(R.color.gray_color);
			
			if( activeParking != null &&
					!activeParking.isEmpty() && 
					activeParking.containsKey(transaction.uid) &&
					activeParking.get(transaction.uid) !=null )
				color = activity.getResources().getColor(R.color.green_color);
			
			if(durationStr != null){
				durationTxtv.setText(durationStr);
			}
			
			parkingTitleTxtv.setTextColor(color);
			licensePlateTxtv.setTextColor(color);
			durationTxtv.setTextColor(color);
			
			String zoneTitle = parkingTitleDef;
			if(transaction.parkingZone != null && transaction.parkingZone.number != null)
				zoneTitle = String.format(ZONE_NUMBER, transaction.parkingZone.number);
			// Validation, shop and pass rows are titled with the vendor; other rows use the zone
			// title, which stays empty when the transaction has no zone number.
			parkingTitleTxtv.setText((transaction.type != null) && ((transaction.type.compareToIgnoreCase("validation") == 0) || (transaction.type.compareToIgnoreCase("shop") == 0) || (transaction.type.compareToIgnoreCase("pass") == 0))? transaction.vendor : zoneTitle );	
		}		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// item and itemLayout are scratch fields reused by every getView call, so they only
			// hold the most recent row.
			this.item = getItem(position);
			
			if(convertView == null)
				this.itemLayout = (LinearLayout) inlfater.inflate(this.resource, null);
			else
				this.itemLayout = (LinearLayout) convertView;
			
			if(this.item != null){
				fillItem(this.item, this.itemLayout);
				this.itemLayout.setTag(position);
				this.itemLayout.setOnClickListener(this.itemClickListener);							
			}
			
			return this.itemLayout;
		}
		
		/**
		 * Existing items are always removed first; a null or empty list leaves the adapter empty,
		 * which reloadAdapter turns into the empty notice.
		 */
		public void setItems(List<Transaction> items){
			this.clear();
			if(items != null && !items.isEmpty())
				for(Transaction item : items){
					this.add(item);
				}
		}
		
		public void destroy(){
			this.clear();
			this.itemLayout = null;
			this.item = null;
		}
		
	}
	
}
