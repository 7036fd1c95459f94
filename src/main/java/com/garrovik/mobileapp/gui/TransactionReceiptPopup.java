/*
 * Shows a parking session receipt in a popup centred on the screen, filled from a
 * ParkingSessionInfoGson, and lets the user attach a photo of where they parked or view one
 * already saved. show stores the session, works out whether it is a permit session, sizes and
 * centres the popup, and then runs initControls, which binds the views, fills the rows and wires
 * the buttons. Camera and permission results come back through one listener registered on
 * MainActivity, and dismiss removes it. initOnActivityResultListener has to run before
 * cameraCapturephoto, because cameraCapturephoto does nothing while no listener is registered.
 */
package com.garrovik.mobileapp.gui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velrera.commons.gui.PermissionsManager;
import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ActiveParking;
import com.garrovik.mobileapp.data.ParkingSessionInfoGson;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.utils.DateFormatter;
import com.garrovik.mobileapp.utils.gui.DisplayUtil;

import java.io.IOException;
import java.util.Locale;

public class TransactionReceiptPopup extends PopupWindows {

	/**
	 * Request codes that the listener's switch uses to tell the camera result from the permission
	 * result, so the two values must stay distinct.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 101;
	private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 1;

	/**
	 * Height used for permit receipts; every other receipt is given 450 in show.
	 */
	public static final int HEIDHT = 350;
	private static final int WIDTH = 300;

	private Point displaySize;
	private TextView durationTxtv;
	private Button closeBtn;
	private TextView startTimeTxtv;
	private Button addPhotoBtn;
	private TextView spaceNumberTxtv;
	private TextView licensePlateTxtv;
	private TextView parkingFeeTxtv;
	private TextView totalTxtv;
	private TextView endTimeTxtv;
	private TextView parkingZoneTxtv;
	private DateFormatter dateFormatter;
	private ParkingSessionInfoGson parkingSessionInfoGson;
	private LinearLayout photoLyt;
	private MainActivity.OnActivityResultListener onActivityResultListener;
	private MainActivity activity;
	private Context context;
	private BitmapDrawable activeParkingPhoto;
	private LinearLayout transactionFeeLyt;
	private TextView transactionFeeTxtv;
	/**
	 * True when the session type matches either permit type string, ignoring case; it sets the
	 * popup height and decides which rows are hidden.
	 */
	private boolean isPermited;
	private LinearLayout permitDurationLyt;
	private LinearLayout permitGoneLyt;
	private TextView titleTxtv;
	private TextView takePhotoTxtv;
	private ParkingZone parkingZone;

	public TransactionReceiptPopup(Context context) {
		super(context);
		this.context = context;

		// When the context is not a MainActivity the exception is only logged, activity stays
		// null, and the methods that check activity for null skip their work.
		try {
			activity = (MainActivity) context;
		} catch (ClassCastException e) {
			e.printStackTrace();
			Log.e("com.garrovik.mobileapp", e.toString());
		}

		setContentView(R.layout.transaction_receipt_popup);
	}

	/**
	 * Nothing happens when the session is null: no field is set and the popup is not shown.
	 */
	public void show(View view, ParkingSessionInfoGson parkingSessionInfoGson, ParkingZone parkingZone) {
		if (parkingSessionInfoGson != null) {
			this.parkingSessionInfoGson = parkingSessionInfoGson;
			this.parkingZone = parkingZone;
			// A null type counts as not permitted; "PERMIT_PARKING" matches "permit_parking"
			// because the comparison ignores case.
			this.isPermited = (parkingSessionInfoGson.type != null) ?
					(parkingSessionInfoGson.type.compareToIgnoreCase("ContractPassUsage") == 0 ||
							parkingSessionInfoGson.type.compareToIgnoreCase("permit_parking") == 0) : false;
			this.dateFormatter = new DateFormatter();
			this.displaySize = DisplayUtil.getSize(context);

			// Permit receipts hide the duration/fee rows, so they need less room
			setWidth(WIDTH);
			setHeight((this.isPermited) ? HEIDHT : 450);
			// Centres the popup. With a 1080x1920 display and the inherited width and height at
			// 300 and 450, x = 540 - 150 = 390 and y = 960 - 225 = 735.
			setXPos((displaySize.x / 2) - (width / 2));
			setYPos((displaySize.y / 2) - (height / 2));

			// This runs after the fields above are set, because initControls reads
			// parkingSessionInfoGson and isPermited, and getDuration uses dateFormatter.
			initControls();

			super.show(view);
		}
	}

	private void initControls() {
		TextView sessionIdTxtv = rootView.findViewById(R.id.session_id);

		parkingZoneTxtv = rootView.findViewById(R.id.parking_zone_txtv);
		spaceNumberTxtv = rootView.findViewById(R.id.space_number_txtv);
		licensePlateTxtv = rootView.findViewById(R.id.license_plate_txtv);
		startTimeTxtv = rootView.findViewById(R.id.start_time_txtv);
		endTimeTxtv = rootView.findViewById(R.id.end_time_txtv);
		durationTxtv = rootView.findViewById(R.id.duration_txtv);
		parkingFeeTxtv = rootView.findViewById(R.id.parking_fee_txtv);
		totalTxtv = rootView.findViewById(R.id.total_txtv);
		titleTxtv = rootView.findViewById(R.id.title_txtv);

		addPhotoBtn = rootView.findViewById(R.id.add_photo_btn);
		takePhotoTxtv = rootView.findViewById(R.id.take_photo_txtv);
		photoLyt = rootView.findViewById(R.id.photo_lyt);
		closeBtn = rootView.findViewById(R.id.close_btn);
		transactionFeeLyt = rootView.findViewById(R.id.transaction_fee_lyt);
		transactionFeeTxtv = rootView.findViewById(R.id.transaction_fee_txtv);

		permitDurationLyt = rootView.findViewById(R.id.permit_duration_lyt);
		permitGoneLyt = rootView.findViewById(R.id.permit_gone_lyt);
		// For permits the title changes only when infoType is PERMIT_STARTED or PERMIT_RECEIPT;
		// any other infoType keeps the layout's default title.
		permitGoneLyt.setVisibility((this.isPermited) ? LinearLayout.GONE : LinearLayout.VISIBLE);
		if (isPermited) {
			if (parkingSessionInfoGson.infoType != null) {
				if (parkingSessionInfoGson.infoType.getCode() ==
						ParkingSessionInfoGson.InfoType.PERMIT_STARTED.getCode()) {
					titleTxtv.setText(context.getText(R.string.permit_parking_started_));
				} else if (parkingSessionInfoGson.infoType.getCode() ==
						ParkingSessionInfoGson.InfoType.PERMIT_RECEIPT.getCode()) {
					titleTxtv.setText(context.getText(R.string.permit_parking_ended_));
				}
			}
			permitDurationLyt.setVisibility(TextView.GONE);
		}

		// Locale.US makes the session id print in ASCII digits whatever the device locale.
		sessionIdTxtv.setText(String.format(Locale.US, "%d", parkingSessionInfoGson.parkingSession));
		parkingZoneTxtv.setText(parkingSessionInfoGson.getZoneNumber());
		spaceNumberTxtv.setText(parkingSessionInfoGson.getSpaceNumber());
		// The state and the plate are joined with a single space, for example "CA 7ABC123".
		licensePlateTxtv.setText(parkingSessionInfoGson.getState() + " " + parkingSessionInfoGson.licensePlate);
		startTimeTxtv.setText(DateFormatter.getTime(parkingSessionInfoGson.startedAtUtc, "MM/dd/yyyy hh:mm a"));
		endTimeTxtv.setText(DateFormatter.getTime(parkingSessionInfoGson.endedAtUtc, "MM/dd/yyyy hh:mm a"));
		durationTxtv.setText(getDuration());
		// Fees are held in cents and divided by 100 for display, so 1250 becomes "$12.50".
		String fee = String.format("$%.2f", (parkingSessionInfoGson.parkingFee / 100f));
		parkingFeeTxtv.setText(fee);
		fee = String.format("$%.2f", (parkingSessionInfoGson.total / 100f));
		totalTxtv.setText(fee);

		// Nothing happens when infoType is null. With camera permission, PERMIT_STARTED takes a
		// new photo, while PERMIT_RECEIPT, TRANSACTION_INFO and VALIDATE_INFO open the image
		// viewer. Without permission the PermissionsManager activity is started to request it.
		addPhotoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (parkingSessionInfoGson.infoType != null) {
					if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
							PackageManager.PERMISSION_GRANTED) {
						if (parkingSessionInfoGson.infoType.getCode() ==
								ParkingSessionInfoGson.InfoType.PERMIT_STARTED.getCode()) {
							// The listener must exist before the capture, since cameraCapturephoto
							// returns without acting when it is null.
							initOnActivityResultListener();
							cameraCapturephoto();
						} else if (parkingSessionInfoGson.infoType.getCode() ==
								ParkingSessionInfoGson.InfoType.PERMIT_RECEIPT.getCode() ||
								parkingSessionInfoGson.infoType.getCode() ==
										ParkingSessionInfoGson.InfoType.TRANSACTION_INFO.getCode() ||
								parkingSessionInfoGson.infoType.getCode() ==
										ParkingSessionInfoGson.InfoType.VALIDATE_INFO.getCode()) {

							Intent intent = new Intent(activity, ImageViewerActivity.class);
							if (activeParkingPhoto != null) {
								// The viewer is still opened when no photo was loaded, just
								// without the image extra.
								intent.putExtra("IMAGE_EXTRA", activeParkingPhoto.getBitmap());
							}
							activity.startActivity(intent);
						}
					} else {
						Intent permissionsIntent = new Intent(context, PermissionsManager.class);
						permissionsIntent.putExtra("LIST", new String[]{Manifest.permission.CAMERA});
						permissionsIntent.putExtra("RATIONALE_MESSAGE",
								"garroVik+ needs access to the camera if you'd like to take a photo of where you parked and attach to your receipt.");
						permissionsIntent.putExtra("DISABLE_MESSAGE",
								"garroVik+ needs access to the camera if you'd like to take a photo of where you parked and attach to your receipt. Please grant access in your phone's settings.");
						permissionsIntent.putExtra("QUIT_ON_REJECT", false);
						permissionsIntent.putExtra("APPLICATION_ID", "com.garrovik.mobileapp");
						// The result comes back through MainActivity's result callbacks, so the
						// listener is registered first.
						initOnActivityResultListener();
						activity.startActivityForResult(permissionsIntent, CAMERA_PERMISSIONS_REQUEST_CODE);
					}
				}
			}
		});

		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		// The transaction fee row is made visible only for a positive fee; otherwise it keeps the
		// visibility set in the layout.
		if (parkingSessionInfoGson.transactionFee > 0) {
			fillTransactionFee();
		}

		initPhoto();
	}

	@SuppressLint("DefaultLocale")
	private void fillTransactionFee() {
		transactionFeeTxtv.setText(String.format("$%.2f", parkingSessionInfoGson.transactionFee / (float) 100));

		transactionFeeLyt.setVisibility(LinearLayout.VISIBLE);
	}

	/**
	 * Looks up the stored ActiveParking for this session id. If it has a saved bitmap path, that
	 * image becomes the button background and the prompt is hidden. The photo section is then
	 * hidden unless the session is PERMIT_STARTED or a photo exists; when infoType is null the
	 * section is left as it is.
	 */
	private void initPhoto() {
		ActiveParking activeParking = ActiveParking.getByParkingSession(parkingSessionInfoGson.parkingSession);
		String filePath = null;

		if (activeParking != null) {
			filePath = activeParking.getBitmapPath();

			if (filePath != null) {
				activeParkingPhoto = new BitmapDrawable(filePath);
				addPhotoBtn.setBackgroundDrawable(activeParkingPhoto);
				addPhotoBtn.setText("");
				takePhotoTxtv.setVisibility(TextView.GONE);
			}
		}

		if (parkingSessionInfoGson != null && parkingSessionInfoGson.infoType != null) {
			if (parkingSessionInfoGson.infoType.getCode() !=
					ParkingSessionInfoGson.InfoType.PERMIT_STARTED.getCode() &&
					filePath == null) {
				photoLyt.setVisibility(LinearLayout.GONE);
			}
		}
	}

	/**
	 * Starts the camera only when the listener and activity are present and some app on the device
	 * handles ACTION_IMAGE_CAPTURE; otherwise it returns silently.
	 */
	private void cameraCapturephoto() {
		if (onActivityResultListener != null && activity != null) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
				activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
			}
		}
	}

	/**
	 * Registers at most one listener per popup, so repeated taps reuse the same one until dismiss
	 * removes it.
	 */
	private void initOnActivityResultListener() {
		if (onActivityResultListener == null && activity != null) {
			onActivityResultListener = new MainActivity.OnActivityResultListener() {
				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent data) {
					switch (requestCode) {
						case REQUEST_IMAGE_CAPTURE:
							// ACTION_IMAGE_CAPTURE without an output location returns a small
							// bitmap in the "data" extra. It is saved to the session's
							// ActiveParking first, and if saving throws IOException the button is
							// not updated.
							if (resultCode == Activity.RESULT_OK) {
								Bundle extras = data.getExtras();
								Bitmap imageBitmap = (Bitmap) extras.get("data");
								ActiveParking activeParking =
										ActiveParking.getByParkingSession(parkingSessionInfoGson.parkingSession);
								if (activeParking != null && imageBitmap != null) {
									try {
										activeParking.saveBitmap(imageBitmap);

										BitmapDrawable photo = new BitmapDrawable(imageBitmap);

										addPhotoBtn.setBackgroundDrawable(photo);
										addPhotoBtn.setText("");
										takePhotoTxtv.setVisibility(TextView.GONE);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							break;
						case CAMERA_PERMISSIONS_REQUEST_CODE:
							boolean granted = false;
							// Missing extras or a non-OK result, as when the user backs out, default
							// to refused, so the dialog appears unless the result explicitly grants
							// the permission and is not permanently rejected.
							boolean permanentlyRejected = true;
							if (resultCode == Activity.RESULT_OK) {
								granted = (data.hasExtra("PERMISSION_GRANTED")) ?
										data.getBooleanExtra("PERMISSION_GRANTED", false) : false;
								permanentlyRejected = (data.hasExtra("PERMANENTLY_REJECTED")) ?
										data.getBooleanExtra("PERMANENTLY_REJECTED", true) : true;
							}

							// No capture starts here after a grant; the user taps the button
							// again, and the permission check then passes.
							if (!granted || permanentlyRejected) {
								new AlertDialog.Builder(activity)
										.setMessage("No permissions to take a photo")
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
										.setCancelable(false)
										.show();
							}
							break;
						// Results with any other request code are ignored.
						default:
					}
				}
			};

			activity.addOnActivityResultListener(onActivityResultListener);
		}
	}

	/**
	 * Returns an empty string unless both timestamps are positive; otherwise their difference is
	 * formatted by DateFormatter.getFormatTime.
	 */
	private String getDuration() {
		String time = "";

		if (parkingSessionInfoGson.endedAtUtc > 0 && parkingSessionInfoGson.startedAtUtc > 0) {
			long diff = parkingSessionInfoGson.endedAtUtc - parkingSessionInfoGson.startedAtUtc;
			time = dateFormatter.getFormatTime(diff);
		}

		return time;
	}

	/**
	 * Unregistering here stops camera or permission results from reaching a popup that is already
	 * closed.
	 */
	@Override
	public void dismiss() {
		if (onActivityResultListener != null && activity != null) {
			activity.removeOnActivityResultListener(onActivityResultListener);
		}

		super.dismiss();
	}
}
