/*
 * Hosts the main screen, where a row of control buttons switches between a circular pager of
 * merchant, list and map pages and a main layout that shows the selected panel fragment. Each
 * button is registered in allControls with its fragment and shares one click listener: selecting a
 * button hides every other button's fragment through mainLayoutFragment, then shows its own, and
 * buttons mapped to null bring back the map page at pager index 2. Callers that open a zone first
 * store it in currParkingZone or currPermitZone and then click the park button, and the zone is
 * applied once when ParkingFragment is shown. Validation and shop scans go out to ScanActivity and
 * come back through onActivityResult, which asks for confirmation and then sends a purchase or
 * redeem request whose delegate shows a receipt popup or a toast.
 */
package com.garrovik.mobileapp.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.synerex.libs.ctrl.utils.gui.CircularPagerAdapter;
import com.synerex.libs.ctrl.utils.gui.DialogAlert;
import com.synerex.libs.ctrl.utils.gui.DialogAlertLayout;
import com.synerex.libs.ctrl.utils.gui.PetalsViewPager;
import com.synerex.libs.sys.utils.LocationHandler;
import com.synerex.libs.sys.utils.ObserverHandler;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ActiveParkingController;
import com.garrovik.mobileapp.data.ActiveParkingGson;
import com.garrovik.mobileapp.data.ParkingSessionInfoGson;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.data.PermitAndPassGson;
import com.garrovik.mobileapp.data.PurchaseGson;
import com.garrovik.mobileapp.data.RedeemGson;
import com.garrovik.mobileapp.data.Transaction;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.WheelView;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.adapters.ArrayWheelAdapter;
import com.garrovik.mobileapp.utils.ExpiryDateCardVerificator;
import com.garrovik.mobileapp.utils.gui.HotPromotionsAnimation;
import com.garrovik.mobileapp.webservice.PurchaseManager;
import com.garrovik.mobileapp.webservice.RedeemMeneger;
import com.garrovik.mobileapp.webservice.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends FragmentActivity {
    private ActiveParkingController activeParkingController;
    private LinearLayout mainLayout;
    private LinearLayout additionalMainLyt;
    private FragmentManager fragmentManager;

    private View.OnClickListener controlButtonListener;
    /**
     * Maps each control button to the fragment it shows; the map and validate buttons map to null,
     * so hiding them does nothing and showing the map button returns to the pager.
     */
    private HashMap<Button, Fragment> allControls;

    /**
     * Pager pages in order; index 2 is the ParkingMapFragment that setMapCurrentLocation and the
     * map button rely on.
     */
    private List<Fragment> fragmentList;
    private CircularPagerAdapter circularPagerAdapter;
    private PetalsViewPager viewPager;

    private Garrovik application;
    private FragmentTransaction fragmentTransaction;

    private Button passbookBtn;
    private Button transactionsBtn;
    private Button settingsTgl;
    private Button parkBtn;
    private Button mapBtn;
    private Button validateBtn;

    private PurchaseManager purchaseManager;
    private RedeemMeneger redeemMeneger;

    /**
     * The settings instance currently shown, kept because a new SettingsFragmentTabHost replaces
     * the registered one each time settings opens, and hiding must remove the shown instance.
     */
    private SettingsFragmentTabHost settingsFragment;

    private DialogAlert dialogAlertMsg;

    private ObserverHandler observerHandler;
    private ObserverHandler.Observer observer;

    private ExpiryDateCardVerificator expiryDateCardVerificator;
    private LocationHandler locationHandler;

    private HotPromotionsAnimation hotPromotionsAnimation;

    /**
     * One-shot zone to open in ParkingFragment; it is cleared as soon as it is applied, and a
     * pending currParkingZone takes precedence over it.
     */
    private PermitAndPassGson currPermitZone;
    private ParkingZone currParkingZone;

    private LocalBroadcastManager localBroadcastManager;

    private DialogAlertLayout activeParkingWheelDialog;

    /**
     * Created on the first addOnActivityResultListener call; it stays null until then, and
     * onActivityResult skips it while null.
     */
    private List<OnActivityResultListener> onActivityResultListenersList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a re-login is forced, setup stops here, so controls, the pager, the animation and
        // the other fields stay null for this instance.
        if (Session.willForceReLogin(this)) {
            return;
        }

        if (application == null) {
            application = (Garrovik) getApplication();
        }

        // Must run before setMapCurrentLocation, which needs the fragment list and the map button
        // built here.
        initControls();

        if (application != null) {
            application.initScheduler();
        }

        expiryDateCardVerificator = new ExpiryDateCardVerificator(this);
        expiryDateCardVerificator.start();

        if (application != null) {
            locationHandler = application.getLocationHandler();
        }

        // Stops any animation this activity already holds before taking the instance from
        // getInstance and starting it with this activity.
        if (hotPromotionsAnimation != null) {
            hotPromotionsAnimation.stopAnimation();
        }
        hotPromotionsAnimation = HotPromotionsAnimation.getInstance(locationHandler);
        hotPromotionsAnimation.startAnimation(this);

        setMapCurrentLocation();

        initBroadcasts();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public LinearLayout getMainLayout() {
        return mainLayout;
    }

    public LinearLayout getAdditionalMainLayout() {
        return additionalMainLyt;
    }

    private void initBroadcasts() {
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }
    }


    /**
     * Goes through the shared listener, so this has no effect while the park button is already
     * selected.
     */
    public void setSelectedParkingButton() {
        parkBtn.performClick();
    }

    public void resetAllControlButtons() {
        resetButtonsExcept(null);
    }
    /**
     * Deselects every button but the given one and hides its fragment; passing null resets all of
     * them, and null-fragment entries pass through mainLayoutFragment without effect.
     */
    private void resetButtonsExcept(Button exceptional) {
        for (Button btn : allControls.keySet()) {
            if (btn != exceptional) {
                btn.setSelected(false);
                mainLayoutFragment(false, allControls.get(btn));
            }
        }
    }
    
    public void toHomeView() {
        mapBtn.performClick();
    }

    /**
     * Registers the button in allControls before attaching the shared listener, so the listener
     * can always look up the button's fragment.
     */
    private Button initControlButton(int res_id, Fragment fragment) {
        Button button = findViewById(res_id);
        allControls.put(button, fragment);
        button.setOnClickListener(controlButtonListener);
        return button;
    }

    private void initControls() {
        setContentView(R.layout.activity_main);

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        controlButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button sender = (Button)view;

                // Clicking an already selected button is ignored, so a zone stored while the park
                // panel is open waits until that panel is shown again.
                if (sender.isSelected() == false) {
                    // Other panels are hidden before this one is marked selected and shown, so at
                    // most one panel fragment is in the main layout.
                    resetButtonsExcept(sender);
                    sender.setSelected(true);

                    mainLayoutFragment(true, allControls.get(sender));
                }
            }
        };
        allControls = new HashMap<>();
        passbookBtn = initControlButton(R.id.passbook_btn, new PermitsFragment());
        transactionsBtn = initControlButton(R.id.transactions_btn, new TransactionFragment());
        settingsTgl = initControlButton(R.id.settings_tgl, new SettingsFragmentTabHost());

        parkBtn = initControlButton(R.id.park_btn, new ParkingFragment());
        mapBtn = initControlButton(R.id.map_btn, null);

        // Registered so the reset loop still deselects it, but the listener set below replaces the
        // shared one, so clicking it never selects it or changes panels.
        validateBtn = initControlButton(R.id.validate_btn, null);

        initViewPager();

        validateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateBtnOnClick(v);
            }
        });

        dialogAlertMsg = new DialogAlert(this);
    }

    private void setMapCurrentLocation() {
        // Guards the cast to ParkingMapFragment at index 2, which holds only while initViewPager
        // has filled the list with its five pages.
        if (fragmentList != null && fragmentList.size() >= 3) {
            ParkingMapFragment fragment = (ParkingMapFragment)fragmentList.get(2);
            if (fragment != null) {
                fragment.setCurrentLocation();
            }
        }
        // Marks the map button selected directly rather than clicking it, so no panel is shown or
        // hidden here.
        mapBtn.setSelected(true);
    }

    /**
     * Stores the permit zone for mainLayoutFragment to pass to ParkingFragment, then clicks the
     * park button to show it.
     */
    public void openCurrentPermitZone(PermitAndPassGson zone) {
        if (parkBtn != null) {
            currPermitZone = zone;
            parkBtn.performClick();
        }
    }

    public void openPermitsAndPasses() {
        if (passbookBtn != null) {
            passbookBtn.performClick();
        }
    }



    /**
     * Same as openCurrentPermitZone but for a parking zone, which mainLayoutFragment checks first
     * when both are pending.
     */
    public void openCurrentParkingZone(ParkingZone zone) {
        if (parkBtn != null) {
            currParkingZone = zone;
            parkBtn.performClick();
        }
    }

    public void refreshHotPromotions() {
        if (hotPromotionsAnimation != null) {
            hotPromotionsAnimation.refresh();
        }
    }
    
    public void validateBtnOnClick(View v) {
        // The controller is fetched from the session on the first validate click and reused
        // afterwards.
        if (activeParkingController == null) {
            activeParkingController = Session.getInstance().getActiveParkingController();
        }
        HashMap<Integer, ActiveParkingGson> activesParkings = activeParkingController.getActiveParkings();
        if (activesParkings != null && activesParkings.isEmpty() == false) {
            // Only parkings that are not "ContractPassUsage" (permit) can be validated.
            HashMap<Integer, ActiveParkingGson> validatableParkings = activeParkingController.getActiveParkingsByType("ContractPassUsage", true);
            int size = 0;
            if (validatableParkings != null) {
                size = validatableParkings.size();
            }
            // Three cases follow: no validatable session gives an error dialog, exactly one opens
            // the scanner at once, and two or more open a picker wheel; for example three active
            // sessions of which one is a permit leave two, so the wheel is shown.
            if (size <= 0) {
                dialogAlertMsg.create(getText(R.string.validation_requires_wallet).toString(), "Error", true, false);
            }
            else if (size == 1) {
                // With one entry the iterator yields it directly, so the map key does not matter.
                ActiveParkingGson active = validatableParkings.values().iterator().next();
                if (active != null) {
                    showValidateScanActivity(active.parkingSession);
                }
            }
            else {
                showActiveParkingWheelDialog(validatableParkings);
            }
        }
        else {
            dialogAlertMsg.create(getText(R.string.you_dont_have_active_parking).toString(), true, false);
        }
    }

    /**
     * Builds a new dialog on every call, so each validate click shows a fresh picker.
     */
    private void showActiveParkingWheelDialog(HashMap<Integer, ActiveParkingGson> activeParkings) {
        activeParkingWheelDialog = new DialogAlertLayout(this, R.layout.active_parking_selector_wheel_dialogl);
        final AlertDialog alertDialog = activeParkingWheelDialog.getBuilder().create();
        LinearLayout layout = (LinearLayout)activeParkingWheelDialog.getLayout();

        if (activeParkings != null) {
            List<String> wheelList = new ArrayList<String>();
            // Copies the map values into a list so the wheel position and the list index match;
            // the Done handler uses that index to pick the session.
            final List<ActiveParkingGson> activeParkinList = new ArrayList<>(activeParkings.values());


            for (ActiveParkingGson active : activeParkinList) {
                // Each wheel row reads state, plate, zone and space, in the same order as
                // activeParkinList.
                wheelList.add(active.getState() + " " +
                        active.licensePlate + " ," +
                        active.zoneNumber + " ," +
                        active.spaceNumber);
            }
            final WheelView activeParkingWheel = layout.findViewById(R.id.active_parking_wheel);
            Button doneBtn = layout.findViewById(R.id.done_btn);

            ArrayWheelAdapter arrayWheelAdapter = new ArrayWheelAdapter<>(this, wheelList.toArray(new String[wheelList.size()]));
            // A non-cyclic wheel keeps the current index within 0 to size minus one, so the list
            // lookup in the Done handler stays in range.
            activeParkingWheel.setCyclic(false);
            activeParkingWheel.setViewAdapter(arrayWheelAdapter);

            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i = activeParkingWheel.getCurrentItemIndex();
                    ActiveParkingGson active = activeParkinList.get(i);
                    if (active != null) {
                        showValidateScanActivity(active.parkingSession);
                    }
                    // The dialog is dismissed after the scanner is launched, whatever session was
                    // picked.
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Sends the validate mode and the chosen session id to ScanActivity; onActivityResult reads
     * both extras back under the same request code.
     */
    private void showValidateScanActivity(int parkingSession) {
        Intent i = new Intent(this, ScanActivity.class);
        i.putExtra("MODE_EXTRA", ScanActivity.VALIDATE_MODE);
        i.putExtra("SESSION_ID_EXTRA", parkingSession);
        startActivityForResult(i, ScanActivity.REQUEST_CODE);
    }
    private void initViewPager() {
        viewPager = findViewById(R.id.view_pager);
        mainLayout = findViewById(R.id.main_layout);
        additionalMainLyt = findViewById(R.id.additional_main_lyt);

        // Reusing the list clears it, so the map always ends up at index 2 after this method.
        if (fragmentList == null) {
            fragmentList = new ArrayList<>();
        } else {
            fragmentList.clear();
        }
        // The map sits in the middle with merchant and list pages on both sides, and the circular
        // adapter is given all five.
        fragmentList.add(new MerchantsFragment());
        fragmentList.add(new ParkingListFragment());

        fragmentList.add(new ParkingMapFragment()); //set current location

        fragmentList.add(new MerchantsFragment());
        fragmentList.add(new ParkingListFragment());

        // Any earlier adapter is destroyed before a new one is bound to the same pager and
        // fragment manager.
        if (circularPagerAdapter != null) {
            circularPagerAdapter.destroy();
        }
        circularPagerAdapter = new CircularPagerAdapter(fragmentManager, viewPager, fragmentList);

        viewPager.setAdapter(circularPagerAdapter);
        // Starts the pager on the map page, matching the index used by setMapCurrentLocation.
        viewPager.setCurrentItem(2); //set current location
    }

    /**
     * Each call begins and commits its own transaction, replacing whatever fragment the main
     * layout holds.
     */
    private void replaceFragmentInMain(Fragment fragment) {
        if (fragment != null && fragmentManager != null) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.main_layout, fragment);
            fragmentTransaction.commit();
        }
    }
    private void removeFragmentInMain(Fragment fragment) {
        if (fragment != null && fragmentManager != null) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        }
    }
    /**
     * Shows or hides one panel: a visible non-null fragment replaces the main layout content and
     * hides the pager, a visible null fragment returns to the map page, and hiding a null fragment
     * does nothing.
     */
    public void mainLayoutFragment(boolean visible, Fragment fragment) {
        if (visible == true) {
            if (fragment != null) {
                mainLayout.setVisibility(View.VISIBLE);
                // A pending zone is handed to ParkingFragment before it is attached; the parking
                // zone wins over the permit zone, and each is cleared after use so it is applied
                // only once.
                if (fragment instanceof ParkingFragment) {
                    ParkingFragment parkingFrag = (ParkingFragment)fragment;
                    if (currParkingZone != null) {
                        parkingFrag.setCurrentParkingZone(currParkingZone);
                        currParkingZone = null;
                    }
                    else if (currPermitZone != null) {
                        parkingFrag.setCurrentPermitZone(currPermitZone);
                        currPermitZone = null;
                    }
                } else if (fragment instanceof SettingsFragmentTabHost) {
                    // Settings always opens as a new instance, which settingsFragment records so
                    // the hide branch removes the same object.
                    SettingsFragmentTabHost fragmentTabHost = new SettingsFragmentTabHost();
                    fragment = fragmentTabHost;
                    settingsFragment = fragmentTabHost;
                }
                replaceFragmentInMain(fragment);
                viewPager.setVisibility(View.GONE);
            } else {
                setMapCurrentLocation();
                viewPager.setCurrentItem(2);
            }
        }
        else { //set visible == false;
            if (fragment != null) {
                // The pager is made visible again before the panel is torn down.
                viewPager.setVisibility(View.VISIBLE);
                // Hiding clears the main layout and removes the fragment before the layout is
                // hidden; for settings that is the instance shown, and the extra layout is cleared.
                mainLayout.removeAllViews();
                removeFragmentInMain(fragment instanceof SettingsFragmentTabHost ? settingsFragment : fragment);
                mainLayout.setVisibility(View.GONE);
                if (fragment instanceof SettingsFragmentTabHost) {
                    additionalMainLyt.setVisibility(View.GONE);
                    additionalMainLyt.removeAllViews();
                }
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the promotions animation while the activity is not in the foreground; onResume
        // resumes it.
        if (hotPromotionsAnimation != null) {
            hotPromotionsAnimation.pauseAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hotPromotionsAnimation != null) {
            hotPromotionsAnimation.resumeAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown stops the card verifier, unregisters the observer, destroys the pager adapter
        // and animation, and ends with the application's own onDestroy before dropping the
        // reference.
        super.onDestroy();

        if (expiryDateCardVerificator != null) { expiryDateCardVerificator.stop(); }
        expiryDateCardVerificator = null;

        if (observerHandler != null) { observerHandler.removeObserver(observer); }
        observerHandler = null;
        observer = null;

        if (locationHandler != null) {
            locationHandler = null;
        }

        viewPager = null;
        fragmentManager = null;
        fragmentTransaction = null;

        if (fragmentList != null) { fragmentList.clear(); }
        fragmentList = null;

        if (circularPagerAdapter != null) { circularPagerAdapter.destroy(); }
        circularPagerAdapter = null;

        if (hotPromotionsAnimation != null) {
            hotPromotionsAnimation.destroy();
        }
        hotPromotionsAnimation = null;
        if (application != null) {
            application.onDestroy();
        }
        application = null;
    }

    /**
     * Confirmation dialog shared by both scan modes; only the positive button acts, and cancel
     * just closes it.
     */
    private void showDialogAccept(String message, final int scanMode, final String barcode, final int parkingSession) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.yes_str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Mode decides the request: shop mode sends the barcode as the purchase code, and
                // validate mode sends barcode and session to the redeem request.
                if (scanMode > 0) {
                    switch (scanMode) {
                        case ScanActivity.SHOP_MODE:
                            initPurchaseManager();
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("code", barcode);
                            purchaseManager.purchaseRequest(params);
                            break;

                        case ScanActivity.VALIDATE_MODE:
                            validateScanActivityResult(barcode, parkingSession);
                            break;
                    }
                }
            }
        });
        alertDialog.setNegativeButton(android.R.string.cancel, null);
        alertDialog.show();
    }
    /**
     * Creates the purchase manager and its delegate once; later shop confirmations reuse the same
     * instance.
     */
    private void initPurchaseManager() {
        if (purchaseManager == null) {
            purchaseManager = new PurchaseManager(this);
            purchaseManager.setDelegate(new RequestManager.Delegate() {
                @Override
                public void managerResult(HashMap<String, Object> responseMap) {
                    // A response is used only when it has both a result and an action, and only
                    // the purchase action is handled.
                    if (responseMap != null && responseMap.isEmpty() == false &&
                            responseMap.containsKey("result") && responseMap.containsKey("action")) {
                        int action = (int)responseMap.get("action");
                        if (action > 0) {
                            switch (action) {
                                case PurchaseManager.PURCHASE_ACTION:
                                    PurchaseGson result = (PurchaseGson)responseMap.get("result");
                                    if (result != null) {
                                        // The receipt is built from the purchase amount and name,
                                        // stamped with the device's current time in milliseconds.
                                        Transaction transaction = new Transaction();
                                        transaction.total = result.amount;
                                        transaction.vendor = result.name;
                                        transaction.datetimeUtc = System.currentTimeMillis();
                                        ShopReceiptPopup shopReceiptPopup = new ShopReceiptPopup(MainActivity.this);
                                        shopReceiptPopup.show(getWindow().getDecorView(), transaction);
                                    }
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void managerError(String error, String errorNo) {
                    // Errors show as a long toast, and an empty or null message shows nothing.
                    if (error != null && error.length() > 0) {
                        Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Shop scans have no parking session, so -1 is passed and never read in shop mode.
     */
    private void shopScanActivityResult(String barcode) {
        String message = String.format(getString(R.string.do_you_want_use_code), barcode);
        int mode = ScanActivity.SHOP_MODE;
        int parkingSession = -1;
        showDialogAccept(message, mode, barcode, parkingSession);
    }

    private void validateAcceptDialog(String barcode, int parkingSession) {
        String message = String.format(getString(R.string.do_you_want_use_coupon), barcode);
        int mode = ScanActivity.VALIDATE_MODE;
        showDialogAccept(message, mode, barcode, parkingSession);
    }
    /**
     * Creates the redeem manager and its delegate on first use, then sends a request on every
     * call.
     */
    private void validateScanActivityResult(String barcode, int parkingSession) {
        if (redeemMeneger == null) {
            redeemMeneger = new RedeemMeneger(this);
            redeemMeneger.setDelegate(new RequestManager.Delegate() {
                @Override
                public void managerResult(HashMap<String, Object> responseMap) {
                    if (responseMap != null && responseMap.isEmpty() == false &&
                            responseMap.containsKey("result")) {
                        RedeemGson result = (RedeemGson)responseMap.get("result");
                        if (result != null) {
                            ParkingSessionInfoGson sessionInfoGson = new ParkingSessionInfoGson();
                            // The popup data is copied field by field from the redeem result, with
                            // the session id set to -1 instead of the scanned session.
                            sessionInfoGson.parkingSession = -1;
                            sessionInfoGson.zoneNumber = result.zoneNumber;
                            sessionInfoGson.spaceNumber = result.spaceNumber;
                            sessionInfoGson.licensePlate = result.licensePlate;
                            sessionInfoGson.setState(result.getState());
                            sessionInfoGson.startedAtUtc = result.startedAtUtc;
                            sessionInfoGson.endedAtUtc = result.endedAtUtc;
                            sessionInfoGson.parkingFee = result.parkingFee;
                            sessionInfoGson.transactionFee = result.transactionFee;
                            sessionInfoGson.total = result.total;
                            sessionInfoGson.type = result.type;
                            sessionInfoGson.userId = result.userId;
                            sessionInfoGson.cycles = result.cycles;
                            sessionInfoGson.barcode = result.barcode;
                            sessionInfoGson.discount = result.discount;
                            sessionInfoGson.parkingTax = result.parkingTax;
                            TransactionRecValidatePopup validatePopup = new TransactionRecValidatePopup(MainActivity.this);
                            validatePopup.show(getWindow().getDecorView(), sessionInfoGson);
                        }
                    }
                }

                @Override
                public void managerError(String error, String errorNo) {
                    if (error != null && error.length() > 0) {
                        Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // The session goes out as a decimal string, so session 42 is sent as "42", next to the
        // scanned code.
        params.put("parking_session", Integer.toString(parkingSession));
        params.put("code", barcode);
        redeemMeneger.request(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every registered listener sees each result first, whatever its request code, before the
        // scan handling below.
        if (onActivityResultListenersList != null) {
            for (OnActivityResultListener listener : onActivityResultListenersList) {
                if (listener != null) {
                    listener.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        if (requestCode == ScanActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String barcode = null;
                // Without a mode extra the result is treated as a shop scan, and without a barcode
                // nothing further happens.
                int scanMode = ScanActivity.SHOP_MODE;
                int parkingSession = -1;
                if (data.hasExtra("MODE_EXTRA")) {
                    scanMode = data.getIntExtra("MODE_EXTRA", ScanActivity.SHOP_MODE);
                }

                if (data.hasExtra("BARCODE_EXTRA")) {
                    barcode = data.getStringExtra("BARCODE_EXTRA");
                }

                if (barcode != null && scanMode > 0) {
                    switch (scanMode) {
                        case ScanActivity.SHOP_MODE:
                            //call barcode dialog ask -> purchase request
                            shopScanActivityResult(barcode);
                            break;

                        case ScanActivity.VALIDATE_MODE:
                            if (data.hasExtra("SESSION_ID_EXTRA")) {
                                // A validate result lacking the session extra keeps -1 as the
                                // session.
                                parkingSession = data.getIntExtra("SESSION_ID_EXTRA", -1);
                            }
                            validateAcceptDialog(barcode, parkingSession);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Opens the login screen and finishes this activity, so going back does not return here.
     */
    public void logout() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Duplicates are allowed, so a listener added twice is called twice per result.
     */
    public void addOnActivityResultListener(OnActivityResultListener listener) {
        if (onActivityResultListenersList == null) {
            onActivityResultListenersList = new ArrayList<>();
        }
        onActivityResultListenersList.add(listener);
    }

    /**
     * Removes one occurrence of the listener; nothing happens if the list was never created.
     */
    public void removeOnActivityResultListener(OnActivityResultListener listener) {
        if (onActivityResultListenersList != null) {
            onActivityResultListenersList.remove(listener);
        }
    }

    /**
     * Receives every activity result delivered to this activity, forwarded by onActivityResult.
     */
    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent intent);
    }
}
