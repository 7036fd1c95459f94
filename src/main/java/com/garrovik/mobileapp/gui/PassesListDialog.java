/*
 * Full-screen dialog for choosing and buying a pass. Each time it starts, it sends a list request
 * with the session token and last known location. The response is handled on the main thread:
 * nearby pass types fill the list, and per-client lists are kept for browsing. Browsing swaps in
 * ClientsListAdapter, and tapping a client puts that client's passes back into PassesListAdapter.
 * Tapping a pass asks for confirmation, then runs a zip-code step and a credit-card check before
 * the buy request. The outcome is left in two flags exposed by package-private getters.
 */
package com.garrovik.mobileapp.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.synerex.libs.ctrl.utils.gui.DialogAlert;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.synerex.libs.sys.utils.webservice.RequestSender;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ClientPassTypesGson;
import com.garrovik.mobileapp.data.PassTypeGson;
import com.garrovik.mobileapp.utils.webservice.Updater;
import com.garrovik.mobileapp.webservice.Session;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Dialog box to choose pass type to buy from list of all and sub-list of near
 * me available
 * 
 * @see {@link AlertDialog}, {@link ArrayAdapter}
 * 
 */
public class PassesListDialog extends Dialog {
	/**
	 * Values of the action parameter: the list request also sends latitude and longitude, and the
	 * buy request sends the pass id under the id key.
	 */
	private static final String BUY_PASS_ACTION = "buy_pass";
	private static final String GET_LIST_ACTION = "passes_for_buy";

	private static final String LONGITUDE_TAG = "longitude";
	private static final String LATITUDE_TAG = "latitude";
	private static final String BUY_PASS_GROUP_ID_TAG = "id";

	/**
	 * Keys in the list response: all holds clients with their pass types, and near_me holds pass
	 * types near the sent location.
	 */
	private static final String ALL_BY_CLIENT_TAG = "all";
	private static final String NEAR_ME_TAG = "near_me";

	private ListView passTypesListView;
	private TextView noMatchesView;
	/**
	 * Shared by both requests; each callback dismisses whichever progress dialog the latest
	 * request showed.
	 */
	private ProgressDialog progressDialog;
	private PassesListAdapter listAdapter;
	/**
	 * Request callbacks post their work here so views are changed on the main looper.
	 */
	private Handler mainHandler;

	private Button browsePassTypesBtn;

	/**
	 * Filled from the all key of the list response; it stays null if that key is absent or empty,
	 * and then the browse button only shows a toast and closes the dialog.
	 */
	private ArrayList<ClientPassTypesGson> all_clients_pass_types;

	/**
	 * Set only when the user agrees to add a credit card, just before the dialog closes.
	 */
	private boolean askForPaymentSourceSetup;
	/**
	 * Reset to false whenever a buy response arrives; set to true when its result is 1.
	 */
	private boolean askForUpdateList;

	PassesListDialog(Context context) {
		super(context);
		mainHandler = new Handler(context.getMainLooper());

		setContentView(R.layout.passes_list);

		// Starts as the near-me list; setupClientSelection swaps in a client adapter, and a client
		// tap swaps this one back with that client's passes.
		listAdapter = new PassesListAdapter(context, R.layout.pass_type_item);
		passTypesListView = findViewById(R.id.passes_list);
		passTypesListView.setAdapter(listAdapter);
		noMatchesView = findViewById(R.id.no_information_txt_view);
		noMatchesView.setText(getContext().getText(R.string.no_permits_near));

		Button cancelBtn = findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		browsePassTypesBtn = findViewById(R.id.browse_pass_btn);
		browsePassTypesBtn.setVisibility(View.VISIBLE);
		findViewById(R.id.center_space).setVisibility(View.VISIBLE);
		browsePassTypesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null == all_clients_pass_types
						|| all_clients_pass_types.isEmpty()) {
					Toast.makeText(getContext(), "Passes list is empty",
							Toast.LENGTH_LONG).show();
					dismiss();
				} else {
					setupClientSelection();
				}
			}
		});

		setTitle("Please Select Pass to Buy");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so showing the dialog again repeats the list request.
		startListRequest();
		Window win = this.getWindow();
		if (win != null) {
			WindowManager.LayoutParams params = win.getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			win.setAttributes(params);
		}
	}

	private void setupClientSelection() {
		// The browse button and its spacer stay hidden from here on, so client selection can only
		// be entered once per dialog.
		browsePassTypesBtn.setVisibility(View.GONE);
		findViewById(R.id.center_space).setVisibility(View.GONE);
		ClientsListAdapter clientsListAdapter = new ClientsListAdapter(
				getContext(), R.layout.pass_type_item);
		passTypesListView.setAdapter(clientsListAdapter);
		clientsListAdapter.clear();
		clientsListAdapter.addAll(all_clients_pass_types);
		toggleListMatches(!all_clients_pass_types.isEmpty());
		setTitle("Please choose Location");
	}

	/* sends request for list and handles response */
	private void startListRequest() {
		RequestSender requestSender = new RequestSender(getContext());

		requestSender.setUrl(Garrovik.getServerUri());
		RequestSender.Delegate delegate = new RequestSender.Delegate() {

			@Override
			public void requestSenderResult(final String result) {
				// Posted to the main handler before any view or dialog is touched.
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						progressDialog.dismiss();
						try {
							JSONObject responseJSON = new JSONObject(result);
							// If logErrorService reports an error or result is missing, the dialog
							// closes. A result other than 1 leaves the no-matches text showing.
							if (!Updater.logErrorService(this, getContext(),
									responseJSON)
									&& responseJSON.has("result")) {
								boolean status = responseJSON.getString(
										"result").compareTo("1") == 0;

								if (status) {
									List<PassTypeGson> passlist = null;
									if (responseJSON.has(NEAR_ME_TAG)) {
										String near_me_resp = responseJSON
												.getString(NEAR_ME_TAG);
										if (null != near_me_resp
												&& !near_me_resp.isEmpty()) {
											// The near_me value is read as text and parsed by Gson
											// into a list of PassTypeGson; the all value is
											// handled the same way below.
											Type listType = new TypeToken<ArrayList<PassTypeGson>>() {
											}.getType();
											Gson gson = new GsonBuilder()
													.create();

											passlist = gson.fromJson(
													near_me_resp, listType);
										}
									}
									if (responseJSON.has(ALL_BY_CLIENT_TAG)) {
										String all_by_client_resp = responseJSON
												.getString(ALL_BY_CLIENT_TAG);
										if (null != all_by_client_resp
												&& !all_by_client_resp
														.isEmpty()) {
											Type listType = new TypeToken<ArrayList<ClientPassTypesGson>>() {
											}.getType();
											Gson gson = new GsonBuilder()
													.create();

											all_clients_pass_types = gson
													.fromJson(
															all_by_client_resp,
															listType);
										}
									}
									// Only near-me passes are shown at first; the per-client lists
									// wait for the browse button.
									if (null != passlist
											&& !passlist.isEmpty()) {
										toggleListMatches(true);
										listAdapter.setItems(passlist);
									} else {
										toggleListMatches(false);
									}

								}
							} else {
								dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("com.garrovik.mobileapp", getClass()
									.getName() + " -> requestSenderResult "
									+ e.toString());
							Toast.makeText(getContext(), "Data parse error",
									Toast.LENGTH_LONG).show();
							dismiss();
						}

					}
				});

			}

			@Override
			public void requestSenderError(final String error) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Log.e("com.garrovik.mobileapp",
								getClass().getName()
										+ " -> requestSenderError " + error);
						progressDialog.dismiss();
						Toast.makeText(getContext(), error, Toast.LENGTH_LONG)
								.show();
						dismiss();
					}
				});

			}
		};

		requestSender.setDelegate(delegate);
		// Shows the no-matches text until a response brings passes.
		toggleListMatches(false);

		/* check the controller session for validity */
		Session session = Session.getInstance();
		// Without a token no request is sent and no progress dialog appears, so the dialog stays
		// open with the no-matches text.
		if (null == session || null == session.token || session.token.isEmpty()) {
			return;
		}

		HashMap<String, String> request = new HashMap<String, String>();

		request.put("action", GET_LIST_ACTION);
		request.put("token", session.token);

		Location lastKnownLocation = Garrovik.getRunningInstance()
				.getLocationHandler().getLastKnownLocation();

		// The request needs coordinates, so a missing location closes the dialog before anything
		// is sent.
		if (null == lastKnownLocation) {
			Toast.makeText(getContext(),
					"Cant determine GPS location needed for request",
					Toast.LENGTH_LONG).show();
			dismiss();
		} else {
			request.put(LATITUDE_TAG,
					String.valueOf(lastKnownLocation.getLatitude()));
			request.put(LONGITUDE_TAG,
					String.valueOf(lastKnownLocation.getLongitude()));

			// Not cancelable, so it stays until a callback or onDetachedFromWindow dismisses it.
			progressDialog = ProgressDialog.show(getContext(), "Passes List",
					"Getting...", false, false);
			requestSender.sendGetRequest(RequestManager
					.getGetRequestFromParams(request));
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Closes a progress dialog that is still showing when this dialog leaves the window before
		// a response arrives.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/* hides or shows no_pass_types_info view and list respectively */
	private void toggleListMatches(boolean foundMatches) {
		noMatchesView.setVisibility(foundMatches ? View.GONE : View.VISIBLE);
		passTypesListView.setVisibility(foundMatches ? View.VISIBLE
				: View.GONE);

	}

	boolean isAskingForPaymentSourceSetup() {
		return askForPaymentSourceSetup;
	}

	boolean isAskingForUpdateList() {
		return askForUpdateList;
	}

	/* finds client by parent pass */
	private ClientPassTypesGson findClientByPass(PassTypeGson p) {
		// Returns the first client whose pass_types holds a pass with the same id. It returns null
		// when the client lists were never loaded or no id matches; the result only feeds the From
		// line of the confirmation.
		if (null == all_clients_pass_types) {
			return null;
		}
		for (ClientPassTypesGson parentClientItem : all_clients_pass_types) {
			for (PassTypeGson passType : parentClientItem.pass_types) {
				if (passType.id == p.id) {
					return parentClientItem;
				}
			}
		}
		return null;
	}

	private void prepareConvertView(View v, boolean isCardMode) {
		// Card mode is a pass row: cost and address are shown and there is no minimum height.
		// Client rows hide both and use the minHeightClientsWithPassesList dimension, so one
		// pass_type_item layout serves both lists.
		v.setMinimumHeight(isCardMode ? 0 : getContext().getResources()
				.getDimensionPixelSize(R.dimen.minHeightClientsWithPassesList));
		View cost = v.findViewById(R.id.cost);
		View address = v.findViewById(R.id.address);

		int visibility = isCardMode ? View.VISIBLE : View.GONE;
		cost.setVisibility(visibility);
		address.setVisibility(visibility);
	}

	/* adapter to list of loaded passes */
	class PassesListAdapter extends ArrayAdapter<PassTypeGson> {

		private int resource;

		PassesListAdapter(Context context, int layout) {
			super(context, layout);
			resource = layout;
		}

		private void fillItem(PassTypeGson passItem, LinearLayout layout) {
			TextView name = layout.findViewById(R.id.name);
			TextView address = layout.findViewById(R.id.address);
			TextView cost = layout.findViewById(R.id.cost);

			String adressStr = null;
			float costFloat;

			if (null != passItem) {
				name.setText(passItem.name);
				adressStr = passItem.address;
				// The shown price is cost plus transaction fee; for example, 4.5 + 0.5 is
				// formatted as $5.00.
				costFloat = passItem.cost + passItem.transactionFee;
				cost.setText(getCurrency(Float.valueOf(costFloat)));
			}

			// A missing or empty address shows the n_a string.
			adressStr = (adressStr == null || adressStr.isEmpty()) ? getContext()
					.getString(R.string.n_a) : adressStr;
			address.setText(adressStr);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final PassTypeGson passItem = getItem(position);
			LinearLayout itemLayout;
			if (convertView == null) {
				itemLayout = (LinearLayout) getLayoutInflater().inflate(
						resource, null);
			} else {
				itemLayout = (LinearLayout) convertView;
			}

			// Runs on every bind so a reused row always ends up in card mode.
			prepareConvertView(itemLayout, true);

			if (null != passItem) {
				fillItem(passItem, itemLayout);
				itemLayout.setTag(Integer.valueOf(position));
				itemLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The item is looked up again from the tag at click time, so the row's
						// current position decides which pass is bought.
						int position = (Integer) v.getTag();
						final PassTypeGson passItem = getItem(position);

						if (null != passItem) {

							// A pass not found in any client list still shows the dialog, with an
							// empty From line.
							final ClientPassTypesGson parentClientItem = findClientByPass(passItem);

							new AlertDialog.Builder(getContext(),
									R.style.MonospaceAlertDialogTheme)
									.setCancelable(false)
									.setTitle("Payment Confirmation")
									.setMessage(
											String.format(
													Locale.US,
													"You are purchasing:\n%s\n\nFrom:\n%s\n\nTotal: %s\n\nPurchases are non-refundable, please review and press ok to proceed with your purchase.",
													passItem.name,
													(null != parentClientItem) ? parentClientItem.name
															: "",
													getCurrency(Float
															.valueOf((passItem.cost + passItem.transactionFee)))))
									.setNegativeButton(android.R.string.cancel,
											new DialogInterface.OnClickListener() {

												// The dialog closes on its own; cancelling leaves
												// the pass list open.
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											})
									.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													// Payment starts only after the user confirms the
													// total.
													checkIfPaymentSourceExistsBeforePay(passItem);
												}
											}).show();

						}
					}
				});
			}

			return itemLayout;
		}

		public void setItems(List<PassTypeGson> items) {
			clear();
			if (items != null && !items.isEmpty()) {
				for (PassTypeGson item : items) {
					add(item);
				}
			}
		}

	}

	/* adapter to group pass providers in first level list */
	class ClientsListAdapter extends ArrayAdapter<ClientPassTypesGson> {

		private int resource;

		ClientsListAdapter(Context context, int layout) {
			super(context, layout);
			this.resource = layout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ClientPassTypesGson contragent = getItem(position);

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(resource, null);
			}

			TextView clientNameTxtv = (TextView) convertView
					.findViewById(R.id.name);
			// A null item shows N/A rather than leaving the previous name on a reused row.
			clientNameTxtv.setText(null != contragent ? contragent.name : "N/A");
			prepareConvertView(convertView, false);

			convertView.setTag(Integer.valueOf(position));
			// Tapping a client retitles the dialog and shows that client's passes through the
			// shared listAdapter, replacing the near-me items.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					ClientPassTypesGson parentItem = ClientsListAdapter.this
							.getItem(position);
					if (null != parentItem) {
						setTitle(String.format(Locale.US, "%s: Select Pass",
								parentItem.name));
						listAdapter.setItems(parentItem.pass_types);
						passTypesListView.setAdapter(listAdapter);
					}
				}
			});

			return convertView;
		}
	}

	/* asks for zip code if absent, then buys the pass or offers to add a credit card */
	private void checkIfPaymentSourceExistsBeforePay(final PassTypeGson pass) {

		WalletSetupFragment.askForZipCodeIfAbsent(getContext(),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// With a card on file the pass is bought at once; otherwise the user is
						// asked to add one.
						if (Session.getInstance().isCreditCardFilled()) {
							startBuyPassRequest(pass);
						} else {
							DialogAlert dialogAlert = new DialogAlert(
									getContext());
							dialogAlert.setNegativeText("Cancel");
							dialogAlert.setPositiveText("Add");
							dialogAlert
									.setDelegate(new DialogAlert.Delegate() {

										public void onAnswer(
												DialogAlert.Answer answer) {
											// Only YES sets the flag and closes the dialog; any
											// other answer leaves the pass list open.
											if (answer.compareTo(DialogAlert.Answer.YES) == 0) {
												askForPaymentSourceSetup = true;
												dismiss();
											}
										}
									});

							dialogAlert
									.create(getContext()
											.getString(
													R.string.details_credit_card),
											"Info", true, true);
						}
					}
				});
	}

	/* sends buy pass end enables to request list update in upper level frame */
	private void startBuyPassRequest(PassTypeGson pass) {
		RequestSender requestSender = new RequestSender(getContext());

		requestSender.setUrl(Garrovik.getServerUri());
		RequestSender.Delegate delegate = new RequestSender.Delegate() {

			@Override
			public void requestSenderResult(final String result) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						askForUpdateList = false;
						progressDialog.dismiss();
						try {
							JSONObject responseJSON = new JSONObject(result);
							if (!Updater.logErrorService(this, getContext(),
									responseJSON)
									&& responseJSON.has("result")) {
								// A result other than 1 keeps the dialog open so another pass can
								// be chosen.
								askForUpdateList = responseJSON.getString(
										"result").compareTo("1") == 0;

								if (askForUpdateList) {
									dismiss();
								}
							} else {
								dismiss();
							}
						} catch (Exception e) {
							// Unlike the list request, parse and network errors here only show a
							// toast and leave the dialog open.
							e.printStackTrace();
							Log.e("com.garrovik.mobileapp", getClass()
									.getName() + " -> requestSenderResult "
									+ e.toString());
							Toast.makeText(getContext(), "Data parse error",
									Toast.LENGTH_LONG).show();
						}

					}
				});

			}

			@Override
			public void requestSenderError(final String error) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Log.e("com.garrovik.mobileapp",
								getClass().getName()
										+ " -> requestSenderError " + error);
						progressDialog.dismiss();
						Toast.makeText(getContext(), error, Toast.LENGTH_LONG)
								.show();
					}
				});

			}
		};

		requestSender.setDelegate(delegate);

		/* check the controller session for validity */
		Session session = Session.getInstance();
		// With no token the purchase is skipped silently and askForUpdateList keeps its earlier
		// value.
		if (null == session || null == session.token || session.token.isEmpty()) {
			return;
		}

		HashMap<String, String> request = new HashMap<String, String>();

		request.put("action", BUY_PASS_ACTION);
		request.put(BUY_PASS_GROUP_ID_TAG, String.valueOf(pass.id));
		request.put("token", session.token);

		progressDialog = ProgressDialog.show(getContext(), "Buy Pass",
				"Performing...", false, false);
		requestSender.sendGetRequest(RequestManager
				.getGetRequestFromParams(request));
	}

	/* maps a number to formated currency string */
	private String getCurrency(Object amount) {
		// Formats as US currency; for example, 12.5 becomes $12.50.
		NumberFormat defaultFormat = NumberFormat
				.getCurrencyInstance(Locale.US);
		return defaultFormat.format(amount);
	}
}
