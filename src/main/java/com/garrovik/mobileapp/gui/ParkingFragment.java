/*
 * Lets the user choose a parking zone, a license plate and a duration, shows the price, and starts
 * a paid or permit parking session through the web service. A zone is chosen in one of four ways:
 * taken as the first of the distance-sorted zones in onStart, typed into the zone field, picked on
 * a wheel dialog, or read from a scanned QR code. Each way goes through parkingZonesSelected,
 * which calls tryStartCostsRequest. The "parkingcost" reply, handled in the ParkingManager
 * delegate, rebuilds the WheelController, whose price callback keeps currentTotal up to date.
 * Start Now runs enableStartParking, startParking, startParkingBy, confirmStartParking and
 * performRequest in that order, and the "startparking" reply saves an ActiveParking, starts the
 * alarm, timer and updater, and shows a receipt.
 */
package com.garrovik.mobileapp.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.synerex.libs.ctrl.utils.gui.DialogAlert;
import com.synerex.libs.ctrl.utils.gui.DialogAlertLayout;
import com.synerex.libs.ctrl.utils.gui.ProgressDialogUtils;
import com.synerex.libs.sys.utils.LocationHandler;
import com.synerex.libs.sys.utils.LocationNearest;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ActiveParking;
import com.garrovik.mobileapp.data.ActiveParkingController;
import com.garrovik.mobileapp.data.ActiveParkingGson;
import com.garrovik.mobileapp.data.LicensePlateGson;
import com.garrovik.mobileapp.data.ParkingCostGson;
import com.garrovik.mobileapp.data.ParkingSessionInfoGson;
import com.garrovik.mobileapp.data.ParkingSpace;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.data.PermitAndPassGson;
import com.garrovik.mobileapp.data.QRCodeParser;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.WheelView;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.adapters.ArrayWheelAdapter;
import com.garrovik.mobileapp.utils.AlarmNotification;
import com.garrovik.mobileapp.utils.DateFormatter;
import com.garrovik.mobileapp.utils.data.DatabaseUtil;
import com.garrovik.mobileapp.utils.gui.WheelController;
import com.garrovik.mobileapp.webservice.CurrentParkingUpdater;
import com.garrovik.mobileapp.webservice.ParkingManager;
import com.garrovik.mobileapp.webservice.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * The selection state is shared by all the listeners and server callbacks: currParkingZone,
 * currPermitZone, currLicensePlateIndex, currentTotal and confirmed_amount. Most methods read
 * these fields rather than taking parameters.
 */
public class ParkingFragment extends Fragment{
    /**
     * Request code passed to ScanActivity; onActivityResult handles only results that carry this
     * code.
     */
    private static final int REQUEST_CODE_SCAN = 101;
    /**
     * Upper bound on how many of the sorted zones the wheel dialog lists.
     */
    private static final int MAX_NEAREST_PARKINGS = 10;
    private LinearLayout fragmentView;
    private Button arrowLeftBtn;
    private EditText spaceEdtx;
    private TextView licensePlateTxtv;
    private Button arrowRightBtn;
    private Button scanBtn;
    private EditText parkingPlaceTxtv;
    private WheelView daysWheel;
    private WheelView hoursWheel;
    private WheelView minutesWheel;
    private TextView totalSumTxtv;
    private Button startNowBtn;
    private LayoutInflater inlfater;
    private Session session;
    private LocationNearest locationNearest;
    private LocationHandler locationHandler;
    private ParkingManager parkingManager;
    private ProgressDialogUtils progressDialog;
    private TextView parkingRateTxtv;
    private ParkingZone currParkingZone;
    private TextView parkWithPermitTxtv;
    private ArrayWheelAdapter<String> parkingZoneAdapter;
    private WheelView parkingZoneWheel;
    private List<ParkingZone> parkingZones;
    /**
     * An EPaymentSource code set in startParkingBy and handed to WalletSetupFragment as its
     * PAYMENT_TYPE argument.
     */
    private int currentPaymentMethod;
    private LicensePlateGson currlicensePlate;
    private DialogAlert dialogAlert;
    private View.OnClickListener parkingSpaceClickListener;
    /**
     * Kept equal to the argument of the last setParkingZoneEditable call; the zone lookup on focus
     * loss runs only while it is true.
     */
    private boolean isEditableParkZone;
    private Button keyboardBtn;
    private LinearLayout durationLyt;
    private DialogAlertLayout parkingZoneWheelDialog;
    private TextView parkingComment;
    private List<LicensePlateGson>    licensePlates;
    /**
     * Index into licensePlates, first set by findDefaultPlate and then moved by the arrow buttons.
     * Reads through it sit inside try blocks, so a null list or an index out of range leaves
     * currlicensePlate null instead of throwing.
     */
    private int currLicensePlateIndex;
    /**
     * Latest price reported by the wheel callback. parkingZonesSelected resets it to 0.
     */
    private float currentTotal;
    private WheelController wheelController;
    private MainActivity    activity;
    private Garrovik application;
    private PaymentMethodPopup paymentMethodPopup;
    private DatabaseUtil    databaseUtil;
    private InputMethodManager inputMethodManager;
    /**
     * When non-null the fragment is in permit mode: duration is hidden, a zero duration is
     * accepted, the wallet check is skipped and the request is sent with type "permit".
     */
    private PermitAndPassGson   currPermitZone;
    private DialogAlert addWalletDialogAlert;
    private WalletSetupFragment walletSetupFragment;
    private StateSelectPopup.PopupDelegate popupDelegate;
    /**
     * Copy of currentTotal taken when the confirmation dialog is built; performRequest sends this
     * copy.
     */
    private float confirmed_amount;


    @Override
    public View onCreateView(LayoutInflater inlfater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cast assumes the host activity is a MainActivity; any other host throws
        // ClassCastException here.
        activity = (MainActivity)getActivity();
        // onDestroyView sets application to null, so it is fetched again each time the view is
        // recreated.
        if (application == null)
            application = (Garrovik)activity.getApplication();

        this.inlfater = inlfater;

        fragmentView = (LinearLayout)inlfater.inflate(R.layout.parking_fragment, container, false);
        databaseUtil = new DatabaseUtil(activity);

        session = Session.getInstance();
        // If the session is not valid, licensePlates keeps its earlier value, which may be null;
        // later reads either check for null or sit in try blocks.
        if (session.isValid())
            licensePlates = session.licensePlates;

        // initControls must run first: it reads licensePlates from above and looks up the wheel
        // views that setupWheelController below passes to the WheelController.
        initControls();
        initManagers();
        initDialogs();
        // Builds a controller with no price list so that wheelController is non-null before any
        // cost reply; the "parkingcost" reply later replaces it.
        setupWheelController(null, false);
        inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hidden at every start; it is shown again only on the automatic nearest-zone path below.
        parkingComment.setVisibility(View.GONE);
        // Priority order: a permit zone first, then a zone set earlier through
        // setCurrentParkingZone, and otherwise the first zone after sorting.
        if (currPermitZone != null){
            // Locks the zone inputs and hides the duration before the zone is selected.
            setFragmentStatus(true);
            parkingZonesSelected(ParkingZone.getById(currPermitZone.zoneId));
        }
        else
            // Standard Mode
            if (currParkingZone != null)
                parkingZonesSelected(currParkingZone);
            else
            {
                // With no zone chosen, every zone is sorted by ParkingListFragment.sortByDistance
                // and the first one is taken. An empty list leaves nothing selected and the
                // comment hidden.
                parkingZones = ParkingZone.getAllItems();
                ParkingListFragment.sortByDistance(parkingZones);
                if (parkingZones.size() > 0){
                    currParkingZone = parkingZones.get(0);
                    parkingZonesSelected(currParkingZone);
                    // Shown only on this automatic path. The scan, keyboard, wheel-dialog and
                    // zone-editor actions all hide it again.
                    parkingComment.setVisibility(View.VISIBLE);
                }
            }
    }

    private void initDialogs()
    {
        // Built only once per view lifetime. onDestroyView clears it, so the next onCreateView
        // builds it again.
        if (addWalletDialogAlert == null)
        {
            addWalletDialogAlert = new DialogAlert(activity);
            addWalletDialogAlert.setNegativeText("Cancel");
            addWalletDialogAlert.setPositiveText("Add");
            addWalletDialogAlert.setDelegate(new DialogAlert.Delegate() {
                @Override
                public void onAnswer(DialogAlert.Answer answer) {
                    // Only a YES answer opens wallet setup; any other answer just closes the
                    // dialog.
                    if ((answer.compareTo(DialogAlert.Answer.YES) == 0) && activity != null) {
                        walletSetupFragment = new WalletSetupFragment();
                        WalletSetupFragment.OnDismissCallback dismissCallback = new WalletSetupFragment.OnDismissCallback() {
                            @Override
                            public void onDismiss() {
                                // Restore Selected Button State
                                activity.setSelectedParkingButton();
                            }
                        };
                        walletSetupFragment.setOnDismissDelegate(dismissCallback);

                        Bundle args = new Bundle();
                        // currentPaymentMethod was set in startParkingBy just before this dialog
                        // was shown, so it holds the direct or wallet code chosen there.
                        args.putInt("PAYMENT_TYPE",currentPaymentMethod);
                        walletSetupFragment.setArguments(args);
                        // The control buttons are reset before the setup fragment is shown, and
                        // the dismiss callback above restores the parking button afterwards.
                        activity.resetAllControlButtons();
                        activity.mainLayoutFragment(true, walletSetupFragment);
                    }
                }
            });
        }
    }

    /**
     * onStart selects this zone when no permit zone is set, and onDestroyView clears it.
     */
    public void setCurrentParkingZone(ParkingZone zone){
        currParkingZone = zone;
    }

    /*
    * Setup Parking Initilization
    * */
    private void setupWheelController(HashMap<String, Integer> pricesList, boolean smoothWheels){
        // Each price reported by the controller is stored in currentTotal and shown with US
        // formatting, so 3.5 is displayed as "$3.50".
        WheelController.OnPriceRefresher priceRefresher = new WheelController.OnPriceRefresher() {
            @Override
            public void onPriceRefresh(float price) {
                currentTotal = price;
                totalSumTxtv.setText(String.format(Locale.US, "$%.2f", price));
            }
        };
        wheelController = WheelController.buildByParkingList(activity, daysWheel, hoursWheel, minutesWheel, pricesList, smoothWheels, priceRefresher);
    }

    /*
    * Initial Parking Methodes
    * */
    private void setupLegacyWheelController(int duration, ArrayList<ParkingCostGson> hourlyCost, ArrayList<Integer> dailyCost)
    {
        // Same price callback as setupWheelController; the legacy builder takes a cycle duration
        // plus hourly and daily cost lists instead of a price map.
        WheelController.OnPriceRefresher priceRefresher = new WheelController.OnPriceRefresher() {
            @Override
            public void onPriceRefresh(float price) {
                currentTotal = price;
                totalSumTxtv.setText(String.format(Locale.US, "$%.2f", price));
            }
        };
        wheelController = WheelController.buildByParkingCost(activity, daysWheel, hoursWheel, minutesWheel, duration, hourlyCost, dailyCost, priceRefresher);
    }

    // Methodes by Permits
    public void setCurrentPermitZone(PermitAndPassGson zone)
    {
        // The permit's zoneId also sets currParkingZone. A null permit leaves currParkingZone
        // unchanged.
        currPermitZone = zone;
        if (currPermitZone != null)
            currParkingZone = ParkingZone.getById(zone.zoneId);
    }

    /**
     * true locks the zone text, keyboard and scan controls, hides the duration and rate views and
     * shows the permit text; false reverses every one of these.
     */
    private void setFragmentStatus(boolean setForPermit) {
        parkingPlaceTxtv.setEnabled(!setForPermit);
        keyboardBtn.setEnabled(!setForPermit);
        scanBtn.setEnabled(!setForPermit);
        durationLyt.setVisibility(setForPermit ? View.GONE: View.VISIBLE);
        parkWithPermitTxtv.setVisibility(setForPermit ? View.VISIBLE: View.GONE);
        parkingRateTxtv.setVisibility(setForPermit ? View.GONE: View.VISIBLE);
    }

    /**
     * The arrows are removed from the layout with GONE rather than just disabled, so they take no
     * space when there are fewer than two plates.
     */
    private void setArrowBtnEnable(boolean enable)
    {
        arrowLeftBtn.setVisibility(enable ? View.VISIBLE : View.GONE);
        arrowRightBtn.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Created once and kept across view recreation; one delegate handles both the "parkingcost"
     * and the "startparking" replies.
     */
    private void initManagers() {
        if (parkingManager == null)
        {
            parkingManager = new ParkingManager(activity);
            parkingManager.setDelegate(new RequestManager.Delegate() {
                @Override
                public void managerResult(HashMap<String, Object> result) {
                    // A reply that is null, empty or has no "action" key skips all handling and
                    // only unblocks the controls.
                    if (result != null && !result.isEmpty() && result.containsKey("action")) {
                        parkingManager.resetRequestCounter();

                        String action = (String) result.get("action");
                        if (action != null) {
                            // In a cost reply every key is optional: the cost lists default to
                            // empty, pricesList to null, the description to "", duration to 0 and
                            // smoothWheels to false.
                            if (action.compareToIgnoreCase("parkingcost") == 0) {
                                ArrayList<Integer> daysCost = new ArrayList<>();
                                ArrayList<ParkingCostGson> costs = new ArrayList<ParkingCostGson>();
                                HashMap<String, Integer> pricesList = null;
                                String rateDescription;

                                // "days_costs" workflows
                                if (result.containsKey("days_costs")) {
                                    // The unchecked casts assume the result map holds these exact
                                    // types; a mismatch would fail when the lists are used, not
                                    // here.
                                    daysCost = (ArrayList<Integer>)result.get("days_costs");
                                }
                                // Also Support "costs" item
                                if (result.containsKey("costs")) {
                                    costs = (ArrayList<ParkingCostGson>)result.get("costs");
                                }
                                // "prices_list" workflows
                                if (result.containsKey("prices_list"))
                                    pricesList = (HashMap<String, Integer>)(result.get("prices_list"));

                                Object  description = result.get("rate_description");
                                // A missing rate_description clears the rate label instead of
                                // leaving the previous zone's text.
                                rateDescription = (description == null) ? "" : description.toString();
                                parkingRateTxtv.setText(rateDescription);

                                // The presence of "prices_list" decides the builder below: with
                                // it, setupWheelController is used; without it, the legacy builder
                                // gets costs and daysCost, which may be empty lists.
                                boolean smoothWheels = false;

                                int duration = 0;
                                // The cast requires an Integer value; any other type throws
                                // ClassCastException.
                                if (result.containsKey("cycle_duration"))
                                    duration = (Integer) (result.get("cycle_duration"));

                                // Only the prices-list path uses smoothWheels;
                                // setupLegacyWheelController has no parameter for it.
                                if (result.containsKey("smooth_wheels_requested"))
                                    smoothWheels = (Boolean)(result.get("smooth_wheels_requested"));

                                // Pass appropriate data to setup Wheel Controller
                                if (pricesList == null)
                                {
                                    // Legacy Methodes
                                    setupLegacyWheelController(duration, costs, daysCost);
                                }
                                else
                                {
                                    // Prices list based setup
                                    setupWheelController(pricesList, smoothWheels);
                                }
                            } else
                            if (action.compareToIgnoreCase("startparking") == 0)
                            {
                                // Nothing is saved unless the session info, the session and its
                                // login are all present; the controls are unblocked at the end
                                // either way.
                                ParkingSessionInfoGson parkingSessionInfoGson = (ParkingSessionInfoGson)(result.get("startparking"));
                                if ((parkingSessionInfoGson != null) && (session != null) && (session.login != null)) {
                                    // An existing record with the same parking session is reused,
                                    // so a repeated reply updates that record instead of adding a
                                    // second one.
                                    ActiveParking activeParking = ActiveParking.getByParkingSession(parkingSessionInfoGson.parkingSession);
                                    if (activeParking == null)
                                        activeParking = new ActiveParking();
                                    activeParking.login = session.login;
                                    activeParking.zoneNumber = parkingSessionInfoGson.zoneNumber;
                                    activeParking.spaceNumber = parkingSessionInfoGson.spaceNumber;
                                    activeParking.licensePlate = parkingSessionInfoGson.licensePlate;
                                    activeParking.licenseState = parkingSessionInfoGson.getState();
                                    activeParking.parkingSession = parkingSessionInfoGson.parkingSession;
                                    activeParking.type = parkingSessionInfoGson.type;
                                    activeParking.startedAt = parkingSessionInfoGson.startedAtUtc;
                                    activeParking.endedAt = parkingSessionInfoGson.endedAtUtc;
                                    // The record is saved before the alarm, timer and receipt, so
                                    // these later steps find the new session stored.
                                    activeParking.save();
                                    // The view may be gone by now, and onDestroyView cleared the
                                    // application, so it is fetched again.
                                    if (application == null)
                                        application = (Garrovik)activity.getApplication();
                                    AlarmNotification alarmNotification = application.getAlarmNotification();
                                    // start alarm
                                    if (alarmNotification != null)
                                        alarmNotification.startParking();
                                    if (activity != null) {
                                        activity.toHomeView();
                                        // transfer to home tab
                                        ParkingTimer parkingTimer = application.getParkingTimer();
                                        if (parkingTimer != null) {
                                            // The timer starts only if it is not running yet, so a
                                            // second parking does not restart it.
                                            if (!parkingTimer.isStart())
                                                parkingTimer.start();
                                            }
                                        // A new updater thread is started for each successful
                                        // start. As a daemon it does not keep the JVM alive on its
                                        // own.
                                        Thread currParking = new Thread(new CurrentParkingUpdater(activity));
                                        currParking.setDaemon(true);
                                        currParking.start();
                                    }
                                    // infoType is set before the receipt popup reads the session
                                    // info.
                                    parkingSessionInfoGson.infoType = ParkingSessionInfoGson.InfoType.PERMIT_STARTED;
                                    TransactionReceiptPopup receiptPopup = new TransactionReceiptPopup(activity);
                                    receiptPopup.show(fragmentView, parkingSessionInfoGson,currParkingZone);
                                }
                            }
                        }
                    }
                    // Runs after every reply, including the ones ignored above, to undo
                    // setBlockControls.
                    setUnBlockControls();
                }

                @Override
                public void managerError(String error, String errorNo) {
                    // The error is toasted only when it is non-null and non-empty; the controls
                    // are unblocked in both branches.
                    if (parkingManager != null) {
                        if (error != null)
                            if (error.length() > 0)
                                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                        setUnBlockControls();
                    }
                    else
                        setUnBlockControls();
                }
            });
        }
    }

    private void clearParkDetails(){
        // Clears only the rate text; the total and the wheels are reset by parkingZonesSelected
        // and tryStartCostsRequest.
        parkingRateTxtv.setText("");
    }

    private void searchAndFillZoneNumber() {
        // Uses the first zone whose number or name matches the typed text. With no match the field
        // stays editable and keeps what was typed.
        ParkingZone zone = findParkingZone(parkingPlaceTxtv.getText().toString());
        if (zone != null) {
            currParkingZone = zone;
            parkingZonesSelected(zone);
            // After a match the field is locked again, so a later tap opens the wheel dialog
            // instead of the keyboard.
            setParkingZoneEditable(false);
        }
    }

    private void initControls() {
        arrowLeftBtn = fragmentView.findViewById(R.id.arrow_left_btn);
        licensePlateTxtv = fragmentView.findViewById(R.id.license_plate_txtv);
        arrowRightBtn = fragmentView.findViewById(R.id.arrow_rightt_btn);
        scanBtn = fragmentView.findViewById(R.id.scan_btn);
        parkingPlaceTxtv = fragmentView.findViewById(R.id.parking_place_txtv);
        spaceEdtx = fragmentView.findViewById(R.id.space_edtx);
        parkingRateTxtv = fragmentView.findViewById(R.id.parking_rate_txt);
        // Lets a long rate description scroll inside its TextView.
        parkingRateTxtv.setMovementMethod(new ScrollingMovementMethod());
        daysWheel = fragmentView.findViewById(R.id.days_wheel);
        hoursWheel = fragmentView.findViewById(R.id.hours_wheel);
        minutesWheel = fragmentView.findViewById(R.id.minutes_wheel);
        totalSumTxtv = fragmentView.findViewById(R.id.total_sum_txtv);
        parkWithPermitTxtv = fragmentView.findViewById(R.id.park_with_permit_txtv);
        startNowBtn = fragmentView.findViewById(R.id.start_now_btn);
        keyboardBtn = fragmentView.findViewById(R.id.keyboard_btn);
        durationLyt = fragmentView.findViewById(R.id.duration_lyt);
        parkingComment = fragmentView.findViewById(R.id.parking_comment);

        // findDefaultPlate sets the index before it is read. The arrows are shown only when the
        // list has more than one plate; a null list keeps them hidden.
        boolean hasSeveralPlates = false;
        findDefaultPlate();
        if ((licensePlates != null) && (licensePlates.size() > currLicensePlateIndex))
        {
            // formatted() or a bad index may throw; the label then keeps its layout text and
            // currlicensePlate may stay null.
            try {
                currlicensePlate = licensePlates.get(currLicensePlateIndex);
                licensePlateTxtv.setText(currlicensePlate.formatted());
            }
            catch (Exception x){
            }
            hasSeveralPlates = true;
            if (licensePlates.size() <= 1)
                hasSeveralPlates = false;
        }
        setArrowBtnEnable(hasSeveralPlates);

        // Non-cyclic wheels stop at their ends instead of wrapping from the largest value back to
        // zero.
        daysWheel.setCyclic(false);
        hoursWheel.setCyclic(false);
        minutesWheel.setCyclic(false);

        // Asks for a state right away if the starting plate has none; a null plate passes without
        // a popup.
        checkLicenseState(currlicensePlate);

        arrowLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index stops at 0. A cost request is still sent when it did not move, so
                // tapping at the end of the list refreshes the price.
                if (licensePlates != null)
                    if (currLicensePlateIndex > 0)
                    {
                        currLicensePlateIndex--;
                        try {
                            currlicensePlate = licensePlates.get(currLicensePlateIndex);
                            licensePlateTxtv.setText(currlicensePlate.formatted());
                            checkLicenseState(currlicensePlate);
                        }
                        catch (Exception x){
                        }
                    }
                if (currParkingZone != null)
                    tryStartCostsRequest(currParkingZone);
            }
        });
        arrowRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the left arrow: the index stops at size() - 1, and the cost request is
                // sent in any case.
                if (licensePlates != null)
                    if (currLicensePlateIndex < (licensePlates.size() - 1))
                    {
                        currLicensePlateIndex++;
                        try {
                            currlicensePlate = licensePlates.get(currLicensePlateIndex);
                            licensePlateTxtv.setText(currlicensePlate.formatted());
                            checkLicenseState(currlicensePlate);
                        }
                        catch (Exception x){
                        }


                    }
                if (currParkingZone != null)
                    tryStartCostsRequest(currParkingZone);
            }
        });
        startNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startParking();
            }
        });
        // show ParkingZoneWheel Dialog
        if (parkingSpaceClickListener == null)
        {
            // Built once; setParkingZoneEditable attaches it when the zone field is locked and
            // removes it when the field is editable.
            parkingSpaceClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parkingComment.setVisibility(View.GONE);
                    showParkingZoneWheelDialog();
                }
            };
        }
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(activity, ScanActivity.class);
                // Started from the fragment rather than the activity, so the result reaches this
                // fragment's onActivityResult.
                ParkingFragment.this.startActivityForResult(intent,REQUEST_CODE_SCAN);
            }
        });

        parkingPlaceTxtv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

              // Only the DONE and NEXT actions run the lookup. Returning false leaves the normal
              // IME handling of the action in place.
              if(actionId == EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_NEXT){

                  searchAndFillZoneNumber();

              }
              parkingComment.setVisibility(View.GONE);
              return false;
          }
        });
        parkingPlaceTxtv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the field is locked, losing focus runs no lookup.
                if ((!hasFocus) && isEditableParkZone){
                    searchAndFillZoneNumber();
                }
            }
        });

        keyboardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parkingComment.setVisibility(View.GONE);
                // Clears the text and unlocks the field; currParkingZone keeps the old zone until
                // a lookup finds a new one.
                parkingPlaceTxtv.setText("");
                setParkingZoneEditable(true);
                if (isEditableParkZone) {
                    parkingPlaceTxtv.requestFocus();
                    parkingPlaceTxtv.requestFocusFromTouch();
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(parkingPlaceTxtv, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                // The rate text of the old zone is cleared as soon as the user starts typing a new
                // zone.
                clearParkDetails();
            }
        });

        spaceEdtx.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the space field asks for new costs, since a space number can change
                // rates when enableSpaceBasedRates is set.
                if (currParkingZone != null & !hasFocus)
                    tryStartCostsRequest(currParkingZone);
            }
        });

        spaceEdtx.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // DONE or NEXT in the space field also asks for new costs; returning false keeps
                // the default IME handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_NEXT)
                {
                    if (currParkingZone != null)
                        tryStartCostsRequest(currParkingZone);
                }

                return false;
            }
        });

        // Any progress dialog still showing from an earlier view is dismissed before it is
        // replaced.
        if ((progressDialog != null) && progressDialog.isActive())
            progressDialog.dismiss();
        progressDialog = new ProgressDialogUtils(activity);
        // The zone field starts locked, so a tap opens the wheel dialog.
        setParkingZoneEditable(false);
    }

    /**
     * Returns true for a null plate or a state of at least two characters. Otherwise it shows
     * StateSelectPopup and returns false, which makes enableStartParking refuse to start; a state
     * of "C" opens the popup, for example. The delegate, built once, only refreshes the plate
     * label.
     */
    private boolean checkLicenseState(LicensePlateGson licensePlate) {

        if( licensePlate != null && (licensePlate.getState() == null || licensePlate.getState().length() < 2)){
            if (popupDelegate == null)
                popupDelegate = new StateSelectPopup.PopupDelegate() {
                    @Override
                    public void OnSelected(LicensePlateGson plate) {
                        if (plate != null)
                            licensePlateTxtv.setText(plate.formatted());
                    }
                };
            StateSelectPopup statesPopup = new StateSelectPopup(activity);
            statesPopup.setPopupDelegate(popupDelegate);
            statesPopup.show(fragmentView, licensePlate);
            return false;
        }
        return true;
    }

    /**
     * The loop stops at the first default plate, so for plates [A, B(default), C] the index is 1.
     * If no plate is default, the loop leaves the index equal to size(), which the reset below
     * turns into 0.
     */
    private void findDefaultPlate() {
        boolean success = false;
        if (licensePlates != null)
            for (currLicensePlateIndex = 0; currLicensePlateIndex < licensePlates.size(); currLicensePlateIndex++)
                if (licensePlates.get(currLicensePlateIndex).isDefault()) {
                    success = true;
                    break;
                }
        if (!success)
            currLicensePlateIndex = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only an OK result of the scan request is handled; a cancelled scan changes nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SCAN){
            parkingComment.setVisibility(View.GONE);
            String barcode = intent.getStringExtra("BARCODE_EXTRA");
            if (barcode != null && !barcode.isEmpty()){

                // A barcode that cannot be parsed, or that gives no zone number, is logged and
                // reported to the user.
                ParkingSpace space = QRCodeParser.parse(barcode);
                if (space != null && space.zoneNumber != null){
                    // When several zones match, the first one is used and a warning is logged.
                    List<ParkingZone> parkingZonesList = ParkingZone.getByNumber(space.zoneNumber, true);
                    // The toast puts the raw barcode into the not-found message.
                    if (parkingZonesList == null || parkingZonesList.isEmpty())
                        Toast.makeText(activity, String.format(getString(R.string.cant_found_parking_place), barcode),Toast.LENGTH_LONG).show();
                    else {
                        if (parkingZonesList.size() > 1){
                            Log.w("com.garrovik.mobileapp", getClass().getName() + " parkingZonesList.size() > 1 ");
                        }
                        // The space number is written before the zone is selected, because
                        // parkingZonesSelected starts a cost request that reads spaceEdtx.
                        if (space.spaceNumber != null){
                            spaceEdtx.setText(space.spaceNumber);
                        }
                        currParkingZone = parkingZonesList.get(0);
                        parkingZonesSelected(currParkingZone);
                    }
                }
                else {
                    Log.e("com.garrovik.mobileapp", getClass().getName() + " onActivityResult . Can't parse : " + barcode);
                    Toast.makeText(activity, getString(R.string.qrcode_incorrect),Toast.LENGTH_LONG).show();
                }
            }
            else {
                // An empty or missing barcode is only logged; the user sees no message.
                Log.e("com.garrovik.mobileapp", getClass().getName() + " ERROR : barcode.isEmpty() ");
            }
        }
    }

    /*
    * Start Parking
    * */
    private boolean enableStartParking() {
        // Reads the plate at the current index again; a missing plate leaves stateChecked false,
        // and a plate with no state opens the state popup.
        currlicensePlate = null;
        boolean stateChecked = false;
        try {
            currlicensePlate = licensePlates.get(currLicensePlateIndex);
            stateChecked = checkLicenseState(currlicensePlate);
        }
        catch (Exception x){
        }

        // With no ActiveParkingController the count stays 0. Reaching MAX_ACTIVE_PARKING blocks
        // the start with its own message.
        int parkingCount = 0;
        ActiveParkingController activeParkingController = session.getActiveParkingController();
        if (activeParkingController != null) {
            HashMap<Integer, ActiveParkingGson> parkings = activeParkingController.getActiveParkings();
            parkingCount = (parkings != null) ? parkings.size() : 0;
        }
        // The start is refused if the state check failed, the manager or zone is missing, the
        // plate list is empty or no plate is selected, there is no wheel controller, or, outside
        // permit mode, the duration is zero or less. A permit with zero duration passes.
        if (parkingCount >= ActiveParkingController.MAX_ACTIVE_PARKING) {
            Toast.makeText(activity, R.string.you_may_have_max_3_parking, Toast.LENGTH_LONG).show();
        }
        else if (!(stateChecked && (parkingManager != null) && (currParkingZone != null) && (!licensePlates.isEmpty()) && (currlicensePlate != null)) ||
                ((wheelController == null) || ((currPermitZone == null) && (wheelController.getSessionCalculatedDuration() <= 0)))) {
            Toast.makeText(activity, R.string.zone_duration_required, Toast.LENGTH_LONG).show();
        }
        else
            return true;

        return false;
    }

    /**
     * A permit zone always goes the wallet-flagged path. A zone whose source is ALL asks the user
     * through the payment popup. Any other source is direct exactly when its code equals DIRECT's
     * code.
     */
    private void startParking() {

        // A null session or a failed check ends here; enableStartParking has already shown the
        // reason.
        if ((session == null) || (!enableStartParking()))
            return;

        ParkingZone.EPaymentSource paymentSource = currParkingZone.getPaymentSource();
        if (currPermitZone != null){
            startParkingBy("startparking", false);
        }
        else if (paymentSource.compareTo(ParkingZone.EPaymentSource.ALL) == 0) {
            // open PaymentType chooser
            initPaymentMethodPopup();
            paymentMethodPopup.show(fragmentView);
        } else
        {
            startParkingBy("startparking", paymentSource.getCode() == ParkingZone.EPaymentSource.DIRECT.getCode());
        }
    }

    private void startParkingBy(String action, final Boolean direct) {

        // An invalid session returns with no message.
        if (!session.isValid())
            return;

        // With no credit card on file, and outside permit mode, the wallet dialog is shown and no
        // request is made. The direct flag picks its message and the payment code handed to wallet
        // setup.
        if (!session.isCreditCardFilled() && (currPermitZone == null))
        {
            if (addWalletDialogAlert != null) {
                int msgId = direct ? R.string.details_credit_card : R.string.setup_your_wallet;
                ParkingZone.EPaymentSource paymentType =  direct ? ParkingZone.EPaymentSource.DIRECT : ParkingZone.EPaymentSource.WALLET;
                currentPaymentMethod = paymentType.getCode();
                addWalletDialogAlert.create(activity.getString(msgId), "Info", true, true);
            }
            return;
        }
        // Confirmation continues only from the click listener given to askForZipCodeIfAbsent. The
        // plate is read again there because the selection may have changed since the checks.
        WalletSetupFragment.askForZipCodeIfAbsent(getContext(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                currlicensePlate = null;
                try {
                    currlicensePlate = licensePlates.get(currLicensePlateIndex);
                }
                catch (Exception x){
                }
                confirmStartParking(action, direct);
            }
        });
    }

    /**
     * Builds a summary dialog; only its OK button sends the request, and Cancel ends the flow with
     * nothing sent.
     */
    private void confirmStartParking(final String action, final Boolean direct) {
        // Prepare Parking Space Number
        String spaceNumber = spaceEdtx.getText().toString();

        // Prepare Plate Information
        String PlateInfo = String.format(Locale.US, "     Plate:\t\t%s %s",
                currlicensePlate.getState(),
                currlicensePlate != null ? currlicensePlate.getPlate() :  "");
        // The space line is added only for zones not parked by plate. A space of "12" gives "
        // Space: 12\n     Plate:\t\tCA ABC123".
        if (!currParkingZone.isByPlate)
            PlateInfo = String.format(Locale.US, "     Space: %s\n%s",spaceNumber.trim(), PlateInfo);

        // Popup Dialog
        confirmed_amount = this.currentTotal;
        // The dialog cannot be cancelled by back or an outside tap. The padded labels line up
        // under the monospace theme.
        AlertDialog paymentConfirmDialog = new AlertDialog.Builder(getContext(),R.style.MonospaceAlertDialogTheme)
                .setCancelable(false)
        .setTitle("Payment Confirmation")
        .setMessage(String.format(Locale.US, "      Zone: %s\n%s\n%s\nStart Time: %s\n  Duration: %s\n     Total: %s" +
                        "\n\nPurchases are non-refundable, please review and press OK to pay now and begin your parking session.",
                currParkingZone.number, currParkingZone.name, PlateInfo,
                DateFormatter.getTime(DateTime.now().getMillis(), "hh:mm a"),
                Garrovik.getHumanDurationOf(wheelController.getSessionCalculatedDuration()),
                String.format(Locale.US, "$%.2f", confirmed_amount)
        ))
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
                })
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // performRequest runs after the dialog is dismissed and uses confirmed_amount, the
            // total shown in the message.
            dialogInterface.dismiss();
            performRequest(action, direct);
        }
        })
        .create();
        paymentConfirmDialog.show();

        // Runs after show(), since AlertDialog.getButton returns its buttons only once the dialog
        // has been created. It gives the Cancel button a fixed 500-pixel width and centers it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.width = 500;
        params.gravity = Gravity.CENTER;
        Button btnCancel = paymentConfirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnCancel.setLayoutParams(params);
    }

    private void performRequest(String action, final Boolean direct) {

        // Place Code
        String _parking_zone = Integer.toString(currParkingZone.id);
        // The space text is read again at send time rather than taken from the confirmation step.
        String spaceNumber = spaceEdtx.getText().toString();

        // Build Parking Request
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("action", action);
        hashMap.put("parking_zone", _parking_zone);
        // An empty space number, or a zone parked by plate, sends no space_number key.
        if ((spaceNumber.length() > 0) && !currParkingZone.isByPlate)
            hashMap.put("space_number",spaceNumber);
        if (currlicensePlate != null)
        {
            hashMap.put("license_plate", currlicensePlate.getPlate());
            hashMap.put("license_state", currlicensePlate.getState());
        }
        // cycles, days and the minute duration all come from the current wheel controller; in
        // permit mode the duration may be 0.
        hashMap.put("cycles", Integer.toString(wheelController.getSessionCycles()));
        hashMap.put("days", Integer.toString(wheelController.getSessionDays()));
        hashMap.put("duration_in_minutes", Integer.toString(wheelController.getSessionDuration()));
        // Converts the dollar total to the nearest whole cent, so $2.50 becomes "250". It uses
        // confirmed_amount, the total captured when the confirmation dialog was built, not the
        // live currentTotal, so the charge matches what the user saw and approved.
        hashMap.put("confirmed_payment_in_cents", Integer.toString(Math.round(confirmed_amount * 100)));

        // The type defaults to direct or wallet from the flag, and any permit zone overrides it
        // with "permit" and adds the permit id.
        String type = direct ? "direct" : "wallet";
        if (currPermitZone != null) {
            hashMap.put("permit_id", Long.toString(currPermitZone.id));
            type = "permit";
        }

        // "continue" and "type" are added only for the "startparking" action, which is the action
        // every caller here passes.
        if (action.compareToIgnoreCase("startparking") == 0) {
            hashMap.put("continue", "1");
            hashMap.put("type", type);
        }

        // The zone field is blocked until managerResult or managerError unblocks it.
        setBlockControls();
        parkingManager.request(hashMap);
    }

    private void initPaymentMethodPopup() {
        // Built once and reused. WALLET starts with direct false, DIRECT starts with direct true,
        // and any other choice does nothing.
        if (paymentMethodPopup == null){
            paymentMethodPopup = new PaymentMethodPopup(activity);
            paymentMethodPopup.setDelegate(new PaymentMethodPopup.Delegate() {

                @Override
                public void onSelect(final PaymentMethodPopup.EPayMethod paymentMethod) {
                    if (paymentMethod.compareTo(PaymentMethodPopup.EPayMethod.WALLET) == 0){
                        startParkingBy("startparking", false);
                    }
                    else if (paymentMethod.compareTo(PaymentMethodPopup.EPayMethod.DIRECT) == 0){
                        startParkingBy("startparking", true);
                    }
                }
            });
        }
    }

    private void showParkingZoneWheelDialog() {
        // A new dialog and layout are built on each call, so the wheel always shows freshly loaded
        // zones.
        parkingZoneWheelDialog = new DialogAlertLayout(activity, R.layout.parking_zone_wheel_dialog);
        final AlertDialog alertDialog = parkingZoneWheelDialog.getBuilder().create();
        LinearLayout dialogLayout = (LinearLayout)parkingZoneWheelDialog.getLayout();
        // Zones are reloaded and sorted, then trimmed in place by clearing a subList, so 15 zones
        // become the first 10; parkingZones is changed for all later readers too.
        parkingZones = ParkingZone.getAllItems();
        ParkingListFragment.sortByDistance(parkingZones);
        if (parkingZones.size() > MAX_NEAREST_PARKINGS){
            parkingZones.subList(MAX_NEAREST_PARKINGS, parkingZones.size()).clear();
        }
        if (parkingZones != null) {
            List<String> zones = new ArrayList<String>();
            for (ParkingZone p: parkingZones) {
                // Each wheel label uses the "number:name" form that parkingZonesSelected also
                // writes to the zone field.
                zones.add(p.number + ":" + p.name);
            }
            parkingZoneWheel = dialogLayout.findViewById(R.id.parking_zone_wheel);
            Button doneBtn = dialogLayout.findViewById(R.id.done_btn);
            parkingZoneAdapter = new ArrayWheelAdapter<String>(activity, zones.toArray(new String[zones.size()]));
            parkingZoneWheel.setCyclic(false);
            parkingZoneWheel.setViewAdapter(parkingZoneAdapter);
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is checked against the list before use; the dialog is dismissed
                    // whether or not a zone was chosen.
                    int pos = parkingZoneWheel.getCurrentItemIndex();
                    if (pos < parkingZones.size())
                    {
                        currParkingZone = parkingZones.get(pos);
                        parkingZonesSelected(currParkingZone);
                    }
                    alertDialog.dismiss();
                }
            });
        }
        alertDialog.show();
    }

    /**
     * true removes the tap listener and makes the field focusable for typing; false makes it
     * unfocusable and sets taps to open the wheel dialog.
     */
    private void setParkingZoneEditable(boolean active)
    {
        if (active) {
            parkingPlaceTxtv.setOnClickListener(null);
        }
        else
        {
            parkingPlaceTxtv.setOnClickListener(parkingSpaceClickListener);
        }
        parkingPlaceTxtv.setFocusableInTouchMode(active);
        parkingPlaceTxtv.setFocusable(active);
        isEditableParkZone = active;
    }

    /**
     * Returns the first zone found by ParkingZone.findByNumberName with false as its second
     * argument, or null when none is found.
     */
    private ParkingZone findParkingZone(String number) {
        List<ParkingZone> zones = ParkingZone.findByNumberName(number, false);
        return ((zones != null) && (zones.size() > 0))  ? zones.get(0) : null;
    }

    private void tryStartCostsRequest(ParkingZone parkingZone) {

        // A "parkingcost" request still in progress blocks a new one, so quick plate or space
        // changes do not stack cost requests.
        if ((parkingManager != null) && (parkingManager.getCurrAction() == "parkingcost") && parkingManager.isBusy())
        {
            Log.i("com.garrovik.mobileapp", "Skip parkingcost request, because already in progress!");
            return;
        }

        // The rate and wheels are reset before the checks below, so a request that stops early
        // still leaves no stale price on screen.
        clearParkDetails();
        setupWheelController(null, false);
        if (parkingManager != null) {
            String space = spaceEdtx.getText().toString().trim();

            // Zones with space-based rates that are not parked by plate need a space number before
            // costs can be requested.
            if ( !parkingZone.isByPlate &&  parkingZone.enableSpaceBasedRates && (space.length() <= 0) ) {
                Toast.makeText(getContext(), "Space Number needed to get Rates", Toast.LENGTH_LONG).show();
                return;
            }

            HashMap<String, String> hashMap = new HashMap<>();
            currlicensePlate = null;
            try {
                currlicensePlate = licensePlates.get(currLicensePlateIndex);
            }
            catch (Exception x){
            }
            // Without a plate no request is sent; the plate and state are required request fields.
            if (currlicensePlate == null)
            {
                Toast.makeText(getContext(), "Please add license plate first", Toast.LENGTH_LONG).show();
                return;
            }

            hashMap.put("license_plate", currlicensePlate.getPlate());
            hashMap.put("license_state", currlicensePlate.getState());
            hashMap.put("action", "parkingcost");
            hashMap.put("zone_id", Integer.toString(parkingZone.id));
            if ((space.length() > 0) && !parkingZone.isByPlate)
                hashMap.put("space_number",space);
            // The zone field stays blocked until the reply or an error reaches the delegate.
            setBlockControls();
            parkingManager.request(hashMap);
        }
    }

    private void parkingZonesSelected(ParkingZone parkingZone) {

        // A null zone is only logged; the screen keeps its previous selection.
        if (parkingZone == null)
            Log.e("com.garrovik.mobileapp", getClass().getName() + "->parkingZonesSelected parkingZone == null ");
        else {
            // Setup Space From Plate UI
            spaceEdtx.setFocusable(!parkingZone.isByPlate);
            spaceEdtx.setFocusableInTouchMode(!parkingZone.isByPlate);
            if (parkingZone.isByPlate) {
                spaceEdtx.setVisibility(View.GONE);
            } else {
                spaceEdtx.setVisibility(View.VISIBLE);
            }
            parkingPlaceTxtv.setText(String.format("%s:%s", parkingZone.number, parkingZone.name));
            // The total shows zero and currentTotal is reset until the cost reply rebuilds the
            // wheels.
            totalSumTxtv.setText(R.string.zero_dollars);
            currentTotal = 0;
            tryStartCostsRequest(parkingZone);
        }
    }

    private void setBlockControls() {
        // Blocking only makes the zone field unclickable; other controls stay active while a
        // request runs.
        parkingPlaceTxtv.setClickable(false);
    }

    private void setUnBlockControls() {
        // Unblocking also dismisses the progress dialog if it is showing.
        if ((progressDialog != null) && progressDialog.isActive())
            progressDialog.dismiss();

        parkingPlaceTxtv.setClickable(true);
    }

    @Override
    public void onDestroyView() {
        // The zone, permit, wheel controller and wallet dialog are cleared, so the next view
        // chooses a zone again in onStart and builds a new dialog. parkingManager and its delegate
        // are kept.
        super.onDestroyView();
        locationHandler = null;
        if (locationNearest != null)
            locationNearest.destroy();
        locationNearest = null;
        currParkingZone = null;
        currPermitZone = null;
        application = null;
        if (wheelController != null)
            wheelController.destroy();
        wheelController = null;
        addWalletDialogAlert = null;
    }
}
