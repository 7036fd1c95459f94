/*
 * Scans a barcode with a camera fragment and hands the decoded value back to the caller as an
 * activity result. onCreate reads a mode, shop by default or validate, and reads a parking session
 * id only in validate mode. initControls then fills an info panel for that session, and
 * setupScanFragment either wires the scanner callback or asks for camera permission through
 * PermissionsManager. A scan returns the barcode text, mode and session id with RESULT_OK. If
 * permission is granted through that flow, the activity is recreated so onCreate runs again with
 * the camera available; otherwise a dialog closes it.
 */
package com.garrovik.mobileapp.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velrera.commons.gui.PermissionsManager;
import com.google.zxing.Result;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ActiveParkingController;
import com.garrovik.mobileapp.data.ActiveParkingGson;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.utils.data.DatabaseUtil;
import com.garrovik.mobileapp.webservice.Session;
import com.dalleren.android.zxingfragmentlib.BarCodeScannerFragment;

import java.io.File;
import java.util.List;

public class ScanActivity extends FragmentActivity {

    /**
     * One of SHOP_MODE or VALIDATE_MODE, unless the caller passes another integer in MODE_EXTRA,
     * which is copied as is.
     */
    private int currentMode;
    /**
     * -1 means no session; the info panel is only filled when this is greater than 0.
     */
    private int parkingSession;

    private DatabaseUtil databaseUtil;

    private Garrovik application;

    private ScanFragment scanFragment;

    public static final int REQUEST_CODE = 107;
    public static final String MODE_EXTRA = "MODE_EXTRA";
    public static final String SESSION_ID_EXTRA = "SESSION_ID_EXTRA";

    public static final String BARCODE_EXTRA = "BARCODE_EXTRA";

    public static final int SHOP_MODE = 1;
    public static final int VALIDATE_MODE = 2;

    private static final short CAMERA_PERMISSIONS_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this returns true, onCreate stops before setting a layout or any field.
        if (Session.willForceReLogin(this)) {

            return;
        }

        setContentView(R.layout.scan_layout);

        parkingSession = -1;
        currentMode = SHOP_MODE;

        application = (Garrovik) getApplication();
        databaseUtil = new DatabaseUtil(this);

        Intent intent = getIntent();

        if (intent.hasExtra(MODE_EXTRA)) {

            // SHOP_MODE is used only if the extra holds no int; otherwise the caller's value is
            // taken.
            currentMode = intent.getIntExtra(MODE_EXTRA, SHOP_MODE);
        }

        // A session id is ignored in shop mode, so results from shop mode always carry -1.
        if (currentMode == VALIDATE_MODE &&
                intent.hasExtra(SESSION_ID_EXTRA)) {

            parkingSession = intent.getIntExtra(SESSION_ID_EXTRA, -1);
        }

        // Controls are set up before the fragment, so the panel is filled whether or not camera
        // permission is already held.
        initControls();

        setupScanFragment();
    }

    private void setupScanFragment() {

        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            // The fragment is declared in scan_layout and fetched by id; if it is absent, no
            // callback is set and no scan is ever returned.
            scanFragment = (ScanFragment) getSupportFragmentManager().findFragmentById(R.id.scan_fragment);

            if (scanFragment != null) {

                scanFragment.setmCallBack(new BarCodeScannerFragment.IResultCallback() {

                    @Override
                    public void result(Result result) {

                        scanCallBack(result);
                    }
                });
            }

        } else {

            Intent intent = new Intent(this, PermissionsManager.class);
            intent.putExtra("LIST", new String[]{android.Manifest.permission.CAMERA});
            intent.putExtra("RATIONALE_MESSAGE", "garroVik+ needs access to the camera to scan zone or space QR codes and initiate parking.");
            intent.putExtra("DISABLE_MESSAGE", "garroVik+ needs access to the camera to scan zone or space QR codes and initiate parking.  Please grant access in your phone's settings.");
            intent.putExtra("QUIT_ON_REJECT", false);
            intent.putExtra("APPLICATION_ID", "com.garrovik.mobileapp");

            // The outcome arrives in onActivityResult under CAMERA_PERMISSIONS_REQUEST_CODE.
            startActivityForResult(intent, CAMERA_PERMISSIONS_REQUEST_CODE);
        }
    }

    private void initControls() {

        final Button cancelBtn = findViewById(R.id.cancel_btn);
        final LinearLayout infoLayout = findViewById(R.id.info_lyt);
        final TextView licensePlateTxt = findViewById(R.id.license_plate_txtv);
        final ImageView logoImg = findViewById(R.id.logo_company);
        final TextView titleTxt = findViewById(R.id.parking_title_txt);
        final TextView addressTxt = findViewById(R.id.parking_address_txt);
        final TextView moreTxt = findViewById(R.id.parking_address_more_txt);
        final TextView phoneTxt = findViewById(R.id.parking_phone_txt);
        final TextView rateTxt = findViewById(R.id.parking_rate_txt);

        // Lets a long rate description scroll inside its text view.
        rateTxt.setMovementMethod(new ScrollingMovementMethod());

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        // A session id of 0 or below hides the panel. A positive id whose session, controller,
        // parking record or zone cannot be found leaves the panel's visibility as the layout
        // defines it.
        if (parkingSession > 0) {

            final Session session = Session.getInstance();

            if (session.isValid()) {

                final ActiveParkingController activeParkingController =
                        session.getActiveParkingController();

                if (activeParkingController != null) {

                    final ActiveParkingGson activeParkingGson =
                            activeParkingController.findActiveParkingBySession(parkingSession);

                    if (activeParkingGson != null) {

                        // Shows state and plate separated by a space, e.g. state "CA" and plate
                        // "7ABC123" give "CA 7ABC123".
                        licensePlateTxt.setText(String.format(
                                "%s %s",
                                activeParkingGson.getState(),
                                activeParkingGson.licensePlate)
                        );

                        final List<ParkingZone> parkingZoneList =
                                ParkingZone.getByNumber(activeParkingGson.zoneNumber, false);

                        if (parkingZoneList != null &&
                                !parkingZoneList.isEmpty()) {

                            // More than one zone for a number is logged, and the first entry is
                            // used anyway.
                            if (parkingZoneList.size() > 1) {

                                Log.e("com.garrovik.mobileapp", getClass().getName() + " parkingZoneList.size() > 1 ");
                            }

                            final ParkingZone parkingZone = parkingZoneList.get(0);

                            if (parkingZone != null) {

                                titleTxt.setText(parkingZone.name);
                                addressTxt.setText(parkingZone.address);
                                moreTxt.setText(ParkingZone.getAddress(parkingZone));
                                phoneTxt.setText(parkingZone.phone);

                                if (databaseUtil != null) {

                                    // The logo file name comes from the zone id, under the image
                                    // storage folder; a missing file clears the image rather than
                                    // leaving an earlier bitmap.
                                    final String logoPath = databaseUtil.getImagesStorage() +
                                            File.separator +
                                            DatabaseUtil.getFileNameById("ParkingZones", parkingZone.id);

                                    File file = new File(logoPath);

                                    if (file.isFile() &&
                                            file.exists()) {

                                        final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                                        logoImg.setImageBitmap(bitmap);

                                    } else {

                                        logoImg.setImageBitmap(null);
                                    }
                                }

                                rateTxt.setText(parkingZone.rateDescription);

                                infoLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

        } else {

            infoLayout.setVisibility(View.GONE);
        }
    }

    private void scanCallBack(Result rawResult) {

        if (rawResult != null) {

            // Only a non-null result ends the activity; a null result leaves the scanner open.
            final String result = rawResult.toString();

            Intent intent = new Intent();
            intent.putExtra(BARCODE_EXTRA, result);
            intent.putExtra(MODE_EXTRA, currentMode);
            // Mode and session id are sent back alongside the barcode; the session is -1 unless
            // validate mode supplied an id.
            intent.putExtra(SESSION_ID_EXTRA, parkingSession);

            setResult(RESULT_OK, intent);

            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_PERMISSIONS_REQUEST_CODE) {

            boolean isPermissionGranted = false;
            // The defaults treat a non-OK result, or missing extras, as denied and permanently
            // rejected, so the camera is only used when both extras say otherwise.
            boolean permanentlyRejected = true;

            if (resultCode == RESULT_OK) {

                if (data.hasExtra("PERMISSION_GRANTED")) {

                    isPermissionGranted = data.getBooleanExtra("PERMISSION_GRANTED", false);
                }

                if (data.hasExtra("PERMANENTLY_REJECTED")) {

                    permanentlyRejected = data.getBooleanExtra("PERMANENTLY_REJECTED", true);
                }
            }

            if (isPermissionGranted && !permanentlyRejected) {

                // Recreating reruns onCreate, which now passes the permission check and attaches
                // the scan callback.
                recreate();

            } else {

                // Back presses and outside taps cannot dismiss the dialog; its OK button closes
                // the activity without setting a result.
                new AlertDialog.Builder(this)
                        .setMessage("No permissions to scan barcode")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }
}
