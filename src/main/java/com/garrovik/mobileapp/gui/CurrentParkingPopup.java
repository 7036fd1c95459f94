/*
 * Shows a centered popup for one active parking session, with its zone, space, plate and remaining
 * time, and lets the user stop the session, add paid time or view a receipt. show looks up the
 * cached session, centers the window, binds views, creates one ParkingManager whose delegate
 * handles every server reply, and subscribes to a shared timer signal that redraws the countdown.
 * Each request carries an "action" parameter, and managerResult branches on it:
 * parking_session_info fills the labels, parkingcost builds the add-time wheels, and addtime or
 * stopparking show a receipt and close. Adding time needs parking_session_info to have arrived
 * first, because it reads parkingSessionInfoGson and parkingZone. dismiss unsubscribes the
 * observer and drops the dismiss listener and the progress dialog.
 */
package com.garrovik.mobileapp.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.util.Log;
import com.synerex.libs.ctrl.utils.gui.DialogAlert;
import com.synerex.libs.ctrl.utils.gui.DialogAlertLayout;
import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.synerex.libs.ctrl.utils.gui.ProgressDialogUtils;
import com.synerex.libs.sys.utils.DatePeriodUtil;
import com.synerex.libs.sys.utils.ObserverHandler;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ActiveParking;
import com.garrovik.mobileapp.data.ActiveParkingController;
import com.garrovik.mobileapp.data.ActiveParkingGson;
import com.garrovik.mobileapp.data.ParkingCostGson;
import com.garrovik.mobileapp.data.ParkingSessionInfoGson;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.WheelView;
import com.garrovik.mobileapp.utils.AlarmNotification;
import com.garrovik.mobileapp.utils.DateFormatter;
import com.garrovik.mobileapp.utils.gui.DisplayUtil;
import com.garrovik.mobileapp.utils.gui.WheelController;
import com.garrovik.mobileapp.webservice.CurrentParkingUpdater;
import com.garrovik.mobileapp.webservice.ErrorNumbers;
import com.garrovik.mobileapp.webservice.ParkingManager;
import com.garrovik.mobileapp.webservice.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Relies on rootView, popup, width and height, which come from the PopupWindows base class, and on
 * its show(View) to display the inflated layout.
 */
public class CurrentParkingPopup extends PopupWindows {
    /**
     * The fixed size is applied on every show, and the centering in show subtracts half of it from
     * half the display size.
     */
    public static final int WIDTH = 300;
    public static final int HEIGHT = 350;

    private static final int MINS_IN_HOUR = 60;

    private Activity context;
    private ActiveParkingController activeParkingController;
    /**
     * The cached session, looked up by id in show. refreshTime counts down to its endedAtUtc, and
     * a null here is treated as the session having been stopped.
     */
    private ActiveParkingGson activeParkingGson;
    /**
     * Holds the last session reply of any action other than parkingcost. The receipt button, the
     * add-time dialog and the parking cost request all read it, so they do nothing until
     * parking_session_info has returned.
     */
    private ParkingSessionInfoGson parkingSessionInfoGson;
    private ParkingManager parkingManager;
    /**
     * First zone whose number matches the reply. It stays null if none matches, and then
     * showAddTimeWheelDialog returns without opening.
     */
    private ParkingZone parkingZone;
    /**
     * Created in show and set to null in dismiss. While it is null, managerResult applies no reply
     * and refreshTime only logs, so replies that arrive after dismissal leave the views untouched.
     */
    private DatePeriodUtil datePeriodUtil;
    private WheelController wheelController;
    private DialogAlert dialogAlert;

    /**
     * Id of the shown session. addTime and stopNowParkingRequest require it to be above zero,
     * while refreshTime and stopParkingOnClient also accept zero.
     */
    private int parkingSession;
    private Point displaySize;

    private View parentView;
    private ParkingMapFragment parkingMapFragment;
    /**
     * Latest wheel price, written by priceLstener whenever the wheels change.
     */
    private float currentSelectedPrice;
    /**
     * Captured when the confirmation dialog is built, so the amount shown to the user and the
     * cents sent on OK come from the same value.
     */
    private float confirmed_amount;
    /**
     * Fetched lazily from the activity, set to null on some exit paths, and fetched again before
     * each use.
     */
    private Garrovik application;

    private LinearLayout timeLeftLyt;

    private TextView zoneTxtv;
    private TextView spaceDesignationTxtv;
    private TextView licensePlateMemberTxtv;
    private TextView daysTxtv;
    private TextView hoursTxtv;
    private TextView minutesTxtv;

    private Button receiptBtn;
    private Button closeBtn;
    private Button addTimeBtn;
    private Button stopNowBtn;

    /**
     * A non-null observer marks an active subscription. initObserver returns early while either
     * field is set, so repeated show calls register only once until destrioyObserver clears them.
     */
    private ObserverHandler observerHandler;
    private ObserverHandler.Observer observer;

    private PopupWindow.OnDismissListener onDismissListener;

    private ProgressDialogUtils progressDialog;
    private WheelController.OnPriceRefresher priceLstener;
    private Session session;

    private DialogAlertLayout addTimeWheelDialog;
    private WheelView daysWheel;
    private WheelView hoursWheel;
    private WheelView minutesWheel;
    /**
     * Keeps the "stopped" alert from being stacked on every timer tick. It is cleared when OK is
     * pressed.
     */
    private boolean parkStoppedDialog;

    /**
     * Inflates the layout once. View lookups and listeners are done later, in show, through
     * initControls.
     */
    public CurrentParkingPopup(Activity context) {
        super(context);
        this.context = context;
        setContentView(R.layout.current_parking_popup);
    }

    /**
     * Returns without showing if the fragment or parent view is missing or the session is invalid.
     * initControls must run before initManagers, because the first request blocks the buttons and
     * its reply writes to the text views.
     */
    public void show(View parentView, int parkingSessionId, ParkingMapFragment parkingMapFragment) {
        session = Session.getInstance();

        if (parkingMapFragment == null ||
                parentView == null ||
                !session.isValid())
            return;

        if (application == null)
            application = (Garrovik) context.getApplication();

        this.parkingMapFragment = parkingMapFragment;
        this.parkingSession = parkingSessionId;
        this.parentView = parentView;
        activeParkingController = session.getActiveParkingController();
        activeParkingGson = activeParkingController.findActiveParkingBySession(parkingSessionId);
        datePeriodUtil = new DatePeriodUtil();
        displaySize = DisplayUtil.getSize(context);

        setWidth(WIDTH);
        setHeight(HEIGHT);

        // With a 1080x1920 display and width and height at 300 and 350, x = 540 - 150 = 390 and y
        // = 960 - 175 = 785.
        setXPos((displaySize.x / 2) - (width / 2));
        setYPos((displaySize.y / 2) - (height / 2));

        initControls();
        initManagers();
        initObserver();

        super.show(parentView);
    }

    /**
     * Runs on each tick signal. It returns if there is no controller or the id is negative.
     */
    private void refreshTime() {
        if (activeParkingController == null ||
                parkingSession < 0)
            return;


        // With no cached session, the counters are zeroed and a single modal alert is raised.
        // Pressing OK tells the fragment to stop this session and closes the popup.
        if (activeParkingGson == null) {
            daysTxtv.setText("0");
            hoursTxtv.setText("0");
            minutesTxtv.setText("0");

            if (!parkStoppedDialog) {
                parkStoppedDialog = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage("Parking has been stopped.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                application = null;

                                if (parkingMapFragment != null)
                                    parkingMapFragment.stopParking(parkingSession);

                                dismiss();
                                // Reset after dismiss so that a later show can raise the alert
                                // again.
                                parkStoppedDialog = false;
                            }
                        });

                builder.create().show();
            }
        } else if (datePeriodUtil != null) {
            // Remaining time until the cached end time, split into days, hours and minutes.
            DatePeriodUtil.Period period = datePeriodUtil.getPeriod(activeParkingGson.endedAtUtc);

            daysTxtv.setText(Long.toString(period.days));
            hoursTxtv.setText(Long.toString(period.hours));
            minutesTxtv.setText(Long.toString(period.minutes));
        } else
            Log.w("com.garrovik.mobileapp", getClass().getName() + "refreshTime() : datePeriodUtil == null ");
    }

    private void initObserver() {
        if (observerHandler != null || observer != null)
            return;

        observer = new ObserverHandler.Observer() {
            @Override
            public void update(String signal) {
                // Only the tick signal, compared case-insensitively, triggers a redraw. The
                // observer != null check makes a callback that arrives after destrioyObserver
                // cleared the field do nothing.
                if (signal != null &&
                        observer != null &&
                        signal.compareToIgnoreCase("com.garrovik.com.garrovik.mobileapp.gui.SIGNAL_TICK_TIMER") == 0) {
                    refreshTime();
                }
            }
        };

        observerHandler = ObserverHandler.getInstance();
        observerHandler.addObserver(observer);
    }

    /**
     * The delegate is installed only when the manager is first created. Every call then sends a
     * fresh parking_session_info request with the buttons blocked, so the labels reload on each
     * show.
     */
    private void initManagers() {
        if (parkingManager == null) {
            parkingManager = new ParkingManager(context);
            parkingManager.setDelegate(new RequestManager.Delegate() {
                @Override
                public void managerResult(HashMap<String, Object> responses) {
                    // A reply is applied only when the session has a token, the map is non-empty
                    // and carries an action, and the popup has not been dismissed. Otherwise only
                    // the unblock at the end runs.
                    if (session != null &&
                            session.token != null &&
                            responses != null &&
                            !responses.isEmpty() &&
                            responses.containsKey("action") &&
                            datePeriodUtil != null) {
                        parkingManager.resetRequestCounter();
                        String action = (String) responses.get("action");

                        // Missing keys fall back to empty cost lists, a cycle duration of 0, no
                        // price list and no smooth wheels.
                        if (action.compareToIgnoreCase("parkingcost") == 0) {
                            ArrayList<Integer> days_costs = new ArrayList<Integer>();
                            ArrayList<ParkingCostGson> costs = new ArrayList<ParkingCostGson>();
                            HashMap<String, Integer> prices_list = null;
                            int cycle_duration = 0;
                            boolean smooth_wheels_requested = false;

                            if (responses.containsKey("days_costs"))
                                days_costs = (ArrayList<Integer>) responses.get("days_costs");

                            if (responses.containsKey("costs"))
                                costs = (ArrayList<ParkingCostGson>) responses.get("costs");

                            if (responses.containsKey("prices_list"))
                                prices_list = (HashMap<String, Integer>) responses.get("prices_list");

                            if (responses.containsKey("cycle_duration"))
                                cycle_duration = (Integer) responses.get("cycle_duration");

                            if (responses.containsKey("smooth_wheels_requested"))
                                smooth_wheels_requested = (Boolean) responses.get("smooth_wheels_requested");

                            // The absence of prices_list selects the legacy builder, which uses
                            // cycle duration and cost tables. Its presence selects the price-list
                            // builder.
                            if (prices_list == null) {
                                setupLegacyWheelController(cycle_duration, costs, days_costs);
                            } else {
                                setupWheelController(prices_list, smooth_wheels_requested);
                            }

                            setUnBlockControls();
                        } else {
                            // For other actions, the reply is stored under the action's own key
                            // and read as a ParkingSessionInfoGson. Its parkingSession is
                            // overwritten with this popup's id.
                            parkingSessionInfoGson = (ParkingSessionInfoGson) responses.get(action);

                            if (parkingSessionInfoGson != null) {
                                parkingSessionInfoGson.parkingSession = parkingSession;
                                ActiveParking activeParking = ActiveParking.getByParkingSession(parkingSession);

                                if (action.compareToIgnoreCase("parking_session_info") == 0) {
                                    List<ParkingZone> parkingZones = ParkingZone.getByNumber(parkingSessionInfoGson.zoneNumber, false);

                                    if (parkingZones != null &&
                                            !parkingZones.isEmpty()) {
                                        parkingZone = parkingZones.get(0);
                                        zoneTxtv.setText(parkingZone.name);
                                    }

                                    spaceDesignationTxtv.setText(parkingSessionInfoGson.getSpaceNumber());
                                    licensePlateMemberTxtv.setText(parkingSessionInfoGson.getState() + " " + parkingSessionInfoGson.licensePlate);

                                    // Only PrePayUsage and DirectUsage sessions, compared
                                    // case-insensitively, get a countdown from the reply's end
                                    // time. Other types hide the time-left row and the add-time
                                    // button, leaving stop as the only action.
                                    if (parkingSessionInfoGson.type != null  && (
                                            (parkingSessionInfoGson.type.compareToIgnoreCase("PrePayUsage") == 0) ||
                                                    (parkingSessionInfoGson.type.compareToIgnoreCase("DirectUsage") == 0))) {
                                        DatePeriodUtil.Period period = datePeriodUtil.getPeriod(parkingSessionInfoGson.endedAtUtc);

                                        if (period != null) {
                                            daysTxtv.setText(Long.toString(period.days));
                                            hoursTxtv.setText(Long.toString(period.hours));
                                            minutesTxtv.setText(Long.toString(period.minutes));
                                        }
                                    } else {
                                        timeLeftLyt.setVisibility(View.GONE);
                                        addTimeBtn.setVisibility(View.GONE);
                                        stopNowBtn.getLayoutParams();

                                        stopNowBtn.setWidth(200);
                                    }
                                } else if (action.compareToIgnoreCase("addtime") == 0) {
                                    // After time is added, a receipt is shown and the stored
                                    // ActiveParking takes the server's new start and end times.
                                    // Then the alarm notification is restarted and dismissPopup
                                    // closes the popup and starts the updater thread.
                                    showTransaction(parkingSessionInfoGson);

                                    if (activeParking != null) {
                                        activeParking.startedAt = parkingSessionInfoGson.startedAtUtc;
                                        activeParking.endedAt = parkingSessionInfoGson.endedAtUtc;
                                        activeParking.save();
                                    }

                                    if (application == null)
                                        application = (Garrovik) context.getApplication();

                                    AlarmNotification alarmNotification = application.getAlarmNotification();

                                    if (alarmNotification != null)
                                        alarmNotification.startParking();

                                    dismissPopup();
                                } else if (action.compareToIgnoreCase("stopparking") == 0) {
                                    // Stopping shows a receipt, removes the session locally, and
                                    // closes the popup without starting the updater thread.
                                    showTransaction(parkingSessionInfoGson);

                                    stopParkingOnClient(parkingSession);
                                    dismiss();
                                }
                            }
                        }
                    }

                    // Runs for every reply, including ignored ones, so the buttons are never left
                    // unclickable and any active progress dialog is closed.
                    setUnBlockControls();
                }


                @Override
                public void managerError(String error, String errorCode) {
                    if (parkingManager != null) {
                        String action = parkingManager.getCurrAction();

                        if (action != null &&
                                action.compareToIgnoreCase("stopparking") == 0 &&
                                errorCode != null &&
                                errorCode.compareToIgnoreCase(ErrorNumbers.ALREADY_STOPPED_ERROR) == 0) {
                            stopParkingOnClient(parkingSession);

                            dismissPopup();
                        } else {
                            if (error != null && error.length() > 0)
                                Toast.makeText(context, error, Toast.LENGTH_LONG).show();

                            setUnBlockControls();
                        }
                    } else
                        setUnBlockControls();
                }
            });
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", "parking_session_info");
        params.put("parking_session", Integer.toString(parkingSession));

        setBlockControls();
        parkingManager.request(params);
    }

    /**
     * The argument is only checked to be non-negative; the record lookup and the fragment call use
     * the parkingSession field.
     */
    private void stopParkingOnClient(int parkingSession) {
        if (parkingSession >= 0) {
            ActiveParking activeParking = ActiveParking.getByParkingSession(this.parkingSession);

            if (activeParking != null) {
                // Removes both the record's file and the record itself, so the session no longer
                // appears locally.
                activeParking.deleteFile();
                activeParking.delete();
            }

            if (application == null)
                application = (Garrovik) context.getApplication();

            AlarmNotification alarmNotification = application.getAlarmNotification();

            if (alarmNotification != null)
                alarmNotification.startParking();

            if (parkingMapFragment != null)
                parkingMapFragment.stopParking(this.parkingSession);
        }
    }

    /**
     * Safe to call repeatedly. Clearing both fields lets initObserver register again on the next
     * show.
     */
    private void destrioyObserver() {
        if (observerHandler != null &&
                observer != null)
            observerHandler.removeObserver(observer);

        observerHandler = null;
        observer = null;
    }

    /**
     * Used after a successful addtime and after an already-stopped error. It unsubscribes first
     * and then runs CurrentParkingUpdater on a daemon thread, which does not keep the process
     * alive.
     */
    private void dismissPopup() {
        destrioyObserver();

        Thread thread = new Thread(new CurrentParkingUpdater(context));
        thread.setDaemon(true);
        thread.start();

        application = null;
        dismiss();
    }

    /**
     * Sets infoType to PERMIT_RECEIPT on the passed object itself, so the stored
     * parkingSessionInfoGson keeps that type afterwards.
     */
    private void showTransaction(ParkingSessionInfoGson _parkingSessionInfoGson) {
        TransactionReceiptPopup receipt = new TransactionReceiptPopup(context);
        _parkingSessionInfoGson.infoType = ParkingSessionInfoGson.InfoType.PERMIT_RECEIPT;

        receipt.show(parentView, _parkingSessionInfoGson, parkingZone);
    }

    /**
     * Re-enables the two action buttons and closes the progress dialog if it is showing.
     */
    private void setUnBlockControls() {
        addTimeBtn.setClickable(true);
        stopNowBtn.setClickable(true);

        if (progressDialog != null &&
                progressDialog.isActive())
            progressDialog.dismiss();
    }

    /**
     * Only clickability changes; the buttons stay visible.
     */
    private void setBlockControls() {
        addTimeBtn.setClickable(false);
        stopNowBtn.setClickable(false);
    }

    /**
     * Runs on every show. It rebinds the views and listeners, installs the dismiss listener once,
     * and replaces the progress and alert dialogs.
     */
    private void initControls() {
        timeLeftLyt = rootView.findViewById(R.id.time_left_lyt);
        receiptBtn = rootView.findViewById(R.id.receipt_btn);
        closeBtn = rootView.findViewById(R.id.close_btn);
        zoneTxtv = rootView.findViewById(R.id.zone_txtv);
        spaceDesignationTxtv = rootView.findViewById(R.id.space_designation_txtv);
        licensePlateMemberTxtv = rootView.findViewById(R.id.license_plate_member_txtv);
        daysTxtv = rootView.findViewById(R.id.days_txtv);
        hoursTxtv = rootView.findViewById(R.id.hours_txtv);
        minutesTxtv = rootView.findViewById(R.id.minutes_txtv);
        addTimeBtn = rootView.findViewById(R.id.add_time_btn);
        stopNowBtn = rootView.findViewById(R.id.stop_now_btn);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CurrentParkingPopup.this.dismiss();
            }
        });

        stopNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.do_you_want_stop_parking));

                builder.setPositiveButton(R.string.yes_str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopNowParkingRequest();
                    }
                });

                builder.setNegativeButton(android.R.string.cancel, null);

                builder.show();
            }
        });

        addTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddTimeWheelDialog();
            }
        });

        receiptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                receipt();
            }
        });

        // The listener is installed on each show; dismiss removes it from the popup and clears it.
        if (onDismissListener == null &&
                popup != null) {
            onDismissListener = new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    CurrentParkingPopup.this.dismiss();
                }
            };

            popup.setOnDismissListener(onDismissListener);
        }

        // Closes a previous dialog that is still active before it is replaced.
        if (progressDialog != null &&
                progressDialog.isActive())
            progressDialog.dismiss();

        progressDialog = new ProgressDialogUtils(context);
        dialogAlert = new DialogAlert(context);

        // Shared by both wheel builders. It only records the latest price for addTime to confirm.
        priceLstener = new WheelController.OnPriceRefresher() {
            @Override
            public void onPriceRefresh(float price) {
                currentSelectedPrice = price;
            }
        };
    }

    /**
     * Sends the stop request only when a manager exists and the id is positive. The reply arrives
     * in managerResult or managerError.
     */
    private void stopNowParkingRequest() {
        if (parkingManager != null &&
                parkingSession > 0) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", "stopparking");
            params.put("parking_session", Integer.toString(parkingSession));

            parkingManager.request(params);
        }
    }

    private void receipt() {
        if (parkingSessionInfoGson != null)
            showTransaction(parkingSessionInfoGson);
    }

    /**
     * Needs parkingZone and parkingSessionInfoGson to be non-null; its only caller checks both
     * before calling it.
     */
    private void start_parking_cost_request() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", "parkingcost");
        params.put("zone_id", Integer.toString(parkingZone.id));
        params.put("space_number", parkingSessionInfoGson.spaceNumber);
        params.put("license_plate", parkingSessionInfoGson.licensePlate);
        params.put("license_state", parkingSessionInfoGson.getState());

        setBlockControls();
        parkingManager.request(params);
    }

    /**
     * Builds the add-time dialog and sets up the wheels with no price list, so the wheels exist
     * before the parkingcost reply rebuilds the controller from server data. Cancel and Done both
     * close the dialog and destroy the controller; Done then goes on to addTime.
     */
    private void showAddTimeWheelDialog() {
        if (parkingSessionInfoGson == null ||
                parkingZone == null)
            return;

        addTimeWheelDialog = new DialogAlertLayout(context, R.layout.add_time_wheel_dialog);
        final AlertDialog addTimeDialog = addTimeWheelDialog.getBuilder().create();

        LinearLayout dialogView = (LinearLayout) addTimeWheelDialog.getLayout();
        Button doneBtn = dialogView.findViewById(R.id.done_btn);
        Button cancelBtn = dialogView.findViewById(R.id.cancel_btn);

        setupWheelController(null, false);
        start_parking_cost_request();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTimeDialog.dismiss();

                if (wheelController != null)
                    wheelController.destroy();
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTimeDialog.dismiss();

                if (wheelController != null)
                    wheelController.destroy();

                CurrentParkingPopup.this.addTime();
            }
        });

        addTimeDialog.show();
    }

    /**
     * Requires addTimeWheelDialog to be set. It looks up the three wheels in its layout and makes
     * them non-cyclic, so they stop at their ends instead of wrapping.
     */
    private void commonSetupWheelController() {
        LinearLayout dialogView = (LinearLayout) addTimeWheelDialog.getLayout();

        daysWheel = dialogView.findViewById(R.id.days_wheel);
        hoursWheel = dialogView.findViewById(R.id.hours_wheel);
        minutesWheel = dialogView.findViewById(R.id.minutes_wheel);

        daysWheel.setCyclic(false);
        hoursWheel.setCyclic(false);
        minutesWheel.setCyclic(false);
    }

    /**
     * Builds the controller from a cycle duration and cost tables, used when the reply has no
     * prices_list.
     */
    private void setupLegacyWheelController(final int cycleDuration, final ArrayList<ParkingCostGson> costs,
                                            final ArrayList<Integer> days_costs) {
        commonSetupWheelController();

        wheelController = WheelController.buildByParkingCost(context, daysWheel, hoursWheel, minutesWheel, cycleDuration, costs, days_costs, priceLstener);
    }

    /**
     * Builds the controller from a price list. It is also called with null before any reply, to
     * lay out the wheels.
     */
    private void setupWheelController(final HashMap<String, Integer> parkingList, boolean smooth_wheels_requested) {
        commonSetupWheelController();

        wheelController = WheelController.buildByParkingList(context, daysWheel, hoursWheel, minutesWheel, parkingList, smooth_wheels_requested, priceLstener);
    }

    /**
     * Does nothing without a controller, a manager or a positive id. It builds a confirmation
     * dialog and sends the addtime request only after OK.
     */
    private void addTime() {
        if (wheelController == null ||
                parkingManager == null ||
                parkingSession <= 0)
            return;

        String spaceLine = "";
        // A missing plate prints as empty; for example, state "CA" with a null plate gives
        // "Plate:\t\tCA " followed by a trailing space.
        String PlateLine = String.format(Locale.US, "Plate:\t\t%s %s", parkingSessionInfoGson.getState(),
                parkingSessionInfoGson.licensePlate != null ? parkingSessionInfoGson.licensePlate : "");

        // Zones not marked isByPlate add a trimmed space line above the plate line; zones marked
        // isByPlate show the plate alone.
        if (!parkingZone.isByPlate)
            spaceLine = String.format(Locale.US, "Space: %s\n%s", parkingSessionInfoGson.spaceNumber.trim(), PlateLine);
        else
            spaceLine = PlateLine;

        confirmed_amount = currentSelectedPrice;

        // The message shows zone number and name, space or plate, the session start as hh:mm a,
        // the chosen duration from the controller, and the captured price with two decimals.
        new AlertDialog.Builder(context, R.style.MonospaceAlertDialogTheme)
                .setCancelable(false)
                .setTitle("Add time\nPayment Confirmation")
                .setMessage(String.format(Locale.US,
                        "You are adding time to your existing session:\nZone: %s\n%s\n%s\nStart Time: %s\nAdd: %s\nAdditional: %s\n\nPurchases are non-refundable, please review and press OK to pay now and begin your parking session.",
                        parkingZone.number,
                        parkingZone.name,
                        spaceLine,
                        DateFormatter.getTime(new DateTime(parkingSessionInfoGson.startedAtUtc).getMillis(), "hh:mm a"),
                        Garrovik.getHumanDurationOf(wheelController.getSessionCalculatedDuration()),
                        String.format(Locale.US, "$%.2f", confirmed_amount)))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel sends nothing; the dialog just closes.
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Sends cycles, days and minutes from the controller, with the confirmed price
                    // in cents, and blocks the buttons until the reply or error arrives.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("action", "addtime");
                        params.put("parking_session", Integer.toString(parkingSession));
                        params.put("cycles", Integer.toString(wheelController.getSessionCycles()));
                        params.put("days", Integer.toString(wheelController.getSessionDays()));
                        params.put("duration_in_minutes", Integer.toString(wheelController.getSessionDuration()));
                        // Dollars to cents, rounded to the nearest cent; e.g. 2.5 gives 250.
                        params.put("confirmed_payment_in_cents", Integer.toString(Math.round(confirmed_amount * 100f)));

                        setBlockControls();
                        parkingManager.request(params);
                    }
                })
                .create().show();
    }

    @Override
    public void dismiss() {
        destrioyObserver();
        
        datePeriodUtil = null;

        // The popup's own dismiss callback calls this method, so it is detached before
        // super.dismiss and cannot call it a second time.
        if (popup != null)
            popup.setOnDismissListener(null);
        onDismissListener = null;

        if (progressDialog != null &&
                progressDialog.isActive())
            progressDialog.dismiss();

        progressDialog = null;

        super.dismiss();
    }
}
