/*
 * Drives the logged-in app under Robolectric to start, extend and stop parking sessions. For each
 * session it checks the stored ActiveParking row, the armed alarm and the receipt popup. Before
 * every test it logs in, syncs, waits for the session's card to be filled and stops any parking
 * still running, and the After hook stops parkings again so no session carries into the next test.
 * Screens are reached by clicking real buttons and polling with AppHarness.waitFor. Sessions
 * started outside the app arrive through parkingRequest plus one manual CurrentParkingUpdater run.
 * The private helpers at the end wrap the repeated steps: opening the parking fragment, picking a
 * zone, confirming payment and reading the newest row, alarm or popup.
 */
package com.garrovik.mobileapp;

import static com.garrovik.mobileapp.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.activeandroid.query.Delete;
import com.garrovik.mobileapp.data.ActiveParking;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.data.PermitAndPassGson;
import com.garrovik.mobileapp.data.WalletInfoGson;
import com.garrovik.mobileapp.gui.MainActivity;
import com.garrovik.mobileapp.gui.ParkingFragment;
import com.garrovik.mobileapp.gui.WalletSetupFragment;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.WheelView;
import com.garrovik.mobileapp.webservice.CurrentParkingUpdater;
import com.garrovik.mobileapp.webservice.LicensePlateEditManager;
import com.garrovik.mobileapp.webservice.Session;
import com.synerex.libs.sys.utils.webservice.RequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

/** Jobs 11, 12, 14 and 15: start, permit parking, extend and stop, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ParkingTest {

    /**
     * Milliseconds in a minute, so durations compare directly with the millisecond endedAt and
     * startedAt fields and with AlarmManager trigger times.
     */
    private static final long MINUTE = 60 * 1000;

    /**
     * Activity from the latest login; plateWithoutStateGetsOneFromTheStatePicker replaces it after
     * logging in a second time.
     */
    private MainActivity main;

    @Before
    public void logIn() {
        main = AppHarness.logIn();
        AppHarness.sync();
        // Wallet and card starts need a card on file; with none, Start offers wallet setup
        // instead, which withNoCardOnFileStartOffersWalletSetup triggers on purpose.
        AppHarness.waitFor(() -> Session.getInstance().isCreditCardFilled());
        // Leftover sessions are cleared because awaitRow returns the first row stored for the
        // account and would otherwise hand back a stale one.
        stopWhatIsParked();
    }

    @After
    public void stopWhatIsParked() {
        AppHarness.stopAllParkings();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void startParkingInZoneTakingWalletAndCard() {
        View parking = openParking();
        pickZone(parking, "1001:Market Street");
        ((WheelView) parking.findViewById(R.id.hours_wheel)).setCurrentItem(1);
        // Hours wheel item 1 is one hour, which zone 1001 prices at $2.85.
        assertEquals("$2.85", text(parking, R.id.total_sum_txtv));

        parking.findViewById(R.id.start_now_btn).performClick();
        // Zone 1001 accepts every payment source, so a payment-method popup opens between Start
        // and the confirmation, and the wallet row is chosen here.
        latestPopup().getContentView().findViewById(R.id.wallet_lyt).performClick();
        assertTrue(confirm().contains("Duration: 1 hour\n     Total: $2.85"));

        ActiveParking row = awaitRow();
        assertEquals("1001", row.zoneNumber);
        // The stored duration is the full hour, 60 × 60000 = 3600000 ms between start and end.
        assertEquals(60 * MINUTE, row.endedAt - row.startedAt);
        // The alarm is set 15 minutes before the session ends, so it triggers at endedAt minus
        // 900000 ms.
        assertEquals(row.endedAt - 15 * MINUTE, nextAlarm());
        assertReceipt(row.parkingSession, "$2.85");
    }

    @Test
    public void backingOutOfTheReceiptsCameraRequestRefusesThePhotoOnly() {
        View parking = openParking();
        pickZone(parking, "3003:Howard Garage");
        ((WheelView) parking.findViewById(R.id.hours_wheel)).setCurrentItem(1);
        parking.findViewById(R.id.start_now_btn).performClick();
        // Zone 3003 is card-only, so no payment popup comes before the confirmation.
        confirm();
        assertReceipt(awaitRow().parkingSession, "$3.50");

        latestPopup().getContentView().findViewById(R.id.add_photo_btn).performClick();
        // The add-photo button starts an activity for a result; that request is fetched so a
        // refusal can be sent back to the activity.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        // Clears Robolectric's record of killed processes so the later check sees only what the
        // cancelled result does.
        ShadowProcess.clearKilledProcesses();
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The refusal is reported in an alert dialog rather than by ending the process.
        assertEquals("No permissions to take a photo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void startReplyAfterLeavingTheScreenStillArmsTheAlarm() {
        View parking = openParking();
        pickZone(parking, "1001:Market Street");
        ((WheelView) parking.findViewById(R.id.hours_wheel)).setCurrentItem(1);
        parking.findViewById(R.id.start_now_btn).performClick();
        latestPopup().getContentView().findViewById(R.id.wallet_lyt).performClick();
        confirm();
        // the user leaves the screen right after OK, before the reply comes
        new Handler(Looper.getMainLooper()).post(() -> {
            // Posted to the main looper, so the switch to the map runs as a queued event after the
            // OK click while the start request is still pending.
            main.findViewById(R.id.map_btn).performClick();
            main.getSupportFragmentManager().executePendingTransactions();
        });

        ActiveParking row = awaitRow();
        // The alarm is still set 15 minutes before the end even though the parking screen is gone
        // when the reply arrives.
        assertEquals(row.endedAt - 15 * MINUTE, nextAlarm());
    }

    @Test
    public void plateWithoutStateGetsOneFromTheStatePicker() {
        // Adds a plate with an empty state on the server, then logs in again so the session
        // reloads the account's plates.
        editPlate("addplate", "9NOST8", "");
        main = AppHarness.logIn();
        View parking = openParking();
        // The right arrow is tapped twice to bring up the stateless plate, after which the state
        // picker popup is read.
        parking.findViewById(R.id.arrow_rightt_btn).performClick();
        parking.findViewById(R.id.arrow_rightt_btn).performClick();

        View picker = latestPopup().getContentView();
        // With no state yet, the picker shows a leading space where the state code would go.
        assertEquals(" 9NOST8", text(picker, R.id.license_plate_txtv));
        turnTo(picker.findViewById(R.id.state_wheel), "NV=Nevada");
        picker.findViewById(R.id.confirm_btn).performClick();
        AppHarness.waitFor(() -> !latestPopup().isShowing());
        assertEquals("NV 9NOST8", text(parking, R.id.license_plate_txtv));
        // Deletes the plate under the state it now carries, NV, so the account's plate list is
        // back as it was before the test.
        editPlate("delplate", "9NOST8", "NV");
    }

    @Test
    public void withNoCardOnFileStartOffersWalletSetup() {
        WalletInfoGson wallet = Session.getInstance().walletInfoGson;
        String card = wallet.cardNumber;
        // A blank card number is enough for Start to offer wallet setup; the original number is
        // put back at the end so the shared session is left as found.
        wallet.cardNumber = "";
        View parking = openParking();
        pickZone(parking, "2002:Mission Lot");
        ((WheelView) parking.findViewById(R.id.hours_wheel)).setCurrentItem(1);

        parking.findViewById(R.id.start_now_btn).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.setup_your_wallet), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> mainFragment() instanceof WalletSetupFragment);
        // The setup fragment receives the payment type as a code; zone 2002 is wallet-only, so the
        // WALLET code is expected.
        assertEquals(ParkingZone.EPaymentSource.WALLET.getCode(), mainFragment().getArguments().getInt("PAYMENT_TYPE"));
        wallet.cardNumber = card;
    }

    @Test
    public void parkOnContractPermit() {
        main.findViewById(R.id.passbook_btn).performClick();
        // The permit list fills asynchronously, so the wait holds until the adapter reports at
        // least one item.
        AppHarness.waitFor(() -> permits() != null && permits().getAdapter().getCount() > 0);
        ListView permits = permits();
        // Walks every row and clicks the one drawn for permit 501, the contract pass, which opens
        // parking in its own zone.
        for (int i = 0; i < permits.getAdapter().getCount(); i++) {
            if (((PermitAndPassGson) permits.getAdapter().getItem(i)).id == 501) {
                permits.getAdapter().getView(i, null, permits).performClick();
            }
        }
        View parking = awaitParkingView();
        awaitPrice(parking);
        assertEquals("3003:Howard Garage", text(parking, R.id.parking_place_txtv));
        assertEquals(View.VISIBLE, parking.findViewById(R.id.park_with_permit_txtv).getVisibility());
        // A permit session has no chosen duration, so the duration controls are hidden.
        assertEquals(View.GONE, parking.findViewById(R.id.duration_lyt).getVisibility());

        parking.findViewById(R.id.start_now_btn).performClick();
        confirm();
        ActiveParking row = awaitRow();
        assertEquals("3003", row.zoneNumber);
        // Permit parking is stored with the ContractPassUsage type, and its receipt totals $0.00.
        assertEquals("ContractPassUsage", row.type);
        assertReceipt(row.parkingSession, "$0.00");
    }

    @Test
    public void addTimeExtendsSessionRowAndAlarm() {
        int id = parkElsewhere();
        // The server's end time is kept so the extension can be checked as exactly 60 minutes
        // more.
        long end = ActiveParking.getByParkingSession(id).endedAt;
        View popup = openCurrentParking(id);
        popup.findViewById(R.id.add_time_btn).performClick();

        AlertDialog wheels = ShadowAlertDialog.getLatestAlertDialog();
        WheelView hours = wheels.findViewById(R.id.hours_wheel);
        // The wheels take the zone's prices once the parkingcost reply is in.
        AppHarness.waitFor(() -> {
            // The index is set again on every poll, because the wheel keeps index 1 only once the
            // prices are loaded.
            hours.setCurrentItem(1);
            return hours.getCurrentItemIndex() == 1;
        });
        wheels.findViewById(R.id.done_btn).performClick();
        assertTrue(confirm().contains("Add: 1 hour\nAdditional: $2.85"));

        AppHarness.waitFor(() -> ActiveParking.getByParkingSession(id).endedAt == end + 60 * MINUTE);
        // The alarm moves with the end: new end minus 15 minutes is the old end plus 45 minutes.
        assertEquals(end + 45 * MINUTE, nextAlarm());
        // The receipt totals both hours, 2 × $2.85 = $5.70.
        assertReceipt(id, "$5.70");
    }

    @Test
    public void addTimeForZoneNotStoredHereAsksNoPrice() {
        // no poller brings the zone back
        ((Garrovik) AppHarness.app()).onDestroy();
        int id = parkElsewhere();
        // Zone 1001 is deleted from the local database only after the session row is stored, so
        // the add-time step finds no zone to price.
        new Delete().from(ParkingZone.class).where("number = ?", "1001").execute();
        View popup = openCurrentParking(id);
        popup.findViewById(R.id.add_time_btn).performClick();
        // With the zone missing locally, no duration dialog opens at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void stopEndsSessionWithReceiptAndRemovesRow() {
        int id = parkElsewhere();
        View popup = openCurrentParking(id);
        popup.findViewById(R.id.stop_now_btn).performClick();
        // Positive button of the stop confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppHarness.waitFor(() -> ActiveParking.getByParkingSession(id) == null);
        // The stop receipt shows the single hour charged at start, $2.85.
        assertReceipt(id, "$2.85");
    }

    @Test
    public void stopOfSessionStoppedElsewhereCountsAsStopped() {
        int id = parkElsewhere();
        View popup = openCurrentParking(id);
        // Stops the session on the server while its popup is still open, as another phone would,
        // before the user presses Stop here.
        AppHarness.parkingRequest("action", "stopparking", "parking_session", Integer.toString(id));
        popup.findViewById(R.id.stop_now_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppHarness.waitFor(() -> !latestPopup().isShowing());
        assertNull(ActiveParking.getByParkingSession(id));
        // A session already stopped elsewhere is removed locally and the popup closes without any
        // toast.
        assertNull(ShadowToast.getLatestToast());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void pricesListWheelsChargeTheNextListedDuration() {
        View parking = openParking();
        pickZone(parking, "1001:Market Street");
        ((WheelView) parking.findViewById(R.id.hours_wheel)).setCurrentItem(1);
        ((WheelView) parking.findViewById(R.id.minutes_wheel)).setCurrentItem(1);
        // One hour plus the first step of the minutes wheel costs $4.10 at zone 1001.
        assertEquals("$4.10", text(parking, R.id.total_sum_txtv));

        // Smooth wheels stay where they are turned; 5 hours costs the listed 8 hours.
        pickZone(parking, "3003:Howard Garage");
        WheelView hours = parking.findViewById(R.id.hours_wheel);
        hours.setCurrentItem(5);
        assertEquals("$14.50", text(parking, R.id.total_sum_txtv));
        // The wheel keeps index 5 rather than jumping to the listed 8-hour step it is charged at.
        assertEquals(5, hours.getCurrentItemIndex());
    }

    @Test
    public void legacyCostsChargeCyclesPlusDaysAsTheServerDoes() {
        View parking = openParking();
        awaitPrice(parking);
        // The keyboard button switches zone entry from the wheel to typing a number.
        parking.findViewById(R.id.keyboard_btn).performClick();
        EditText zone = parking.findViewById(R.id.parking_place_txtv);
        zone.setText("2002");
        // Done on the keyboard submits the typed number, and the field is then rewritten to its
        // number:name label.
        zone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitPrice(parking);
        assertEquals("2002:Mission Lot", zone.getText().toString());
        ((WheelView) parking.findViewById(R.id.days_wheel)).setCurrentItem(1);
        ((WheelView) parking.findViewById(R.id.hours_wheel)).setCurrentItem(2);
        // One day and two hours at zone 2002 cost $19.00.
        assertEquals("$19.00", text(parking, R.id.total_sum_txtv));

        ((EditText) parking.findViewById(R.id.space_edtx)).setText("17");
        parking.findViewById(R.id.start_now_btn).performClick();
        assertTrue(confirm().contains("Duration: 1 day 2 hours\n     Total: $19.00"));
        ActiveParking row = awaitRow();
        assertEquals("17", row.spaceNumber);
        // The stored duration is 24 + 2 = 26 hours between start and end.
        assertEquals(26 * 60 * MINUTE, row.endedAt - row.startedAt);
    }

    @Test
    public void paymentTypeFollowsTheZoneFlags() {
        // Each fixture zone maps to one payment source: 1001 any, 2002 wallet only, 3003 card
        // only.
        assertEquals(ParkingZone.EPaymentSource.ALL, zone("1001").getPaymentSource());
        assertEquals(ParkingZone.EPaymentSource.WALLET, zone("2002").getPaymentSource());
        assertEquals(ParkingZone.EPaymentSource.DIRECT, zone("3003").getPaymentSource());

        // A card-only zone asks no payment method and pays by card, the only way its server takes.
        View parking = openParking();
        pickZone(parking, "3003:Howard Garage");
        ((WheelView) parking.findViewById(R.id.hours_wheel)).setCurrentItem(1);
        parking.findViewById(R.id.start_now_btn).performClick();
        // No payment-method popup has been shown at all for the card-only zone.
        assertNull(latestPopup());
        confirm();
        assertEquals("DirectUsage", awaitRow().type);
    }

    @Test
    public void withoutPlateNothingIsPricedOrStarted() {
        // Empties the session's plate list before the parking screen opens.
        Session.getInstance().licensePlates = new ArrayList<>();
        View parking = openParking();
        assertEquals("Please add license plate first", ShadowToast.getTextOfLatestToast());
        // Without a plate no rate is fetched, so the rate text stays empty.
        assertEquals("", text(parking, R.id.parking_rate_txt));

        parking.findViewById(R.id.start_now_btn).performClick();
        // Start with no priced zone and duration shows a toast and opens no confirmation dialog.
        assertEquals(main.getString(R.string.zone_duration_required), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---------------------------------------------------------------- steps

    private View openParking() {
        main.findViewById(R.id.park_btn).performClick();
        return awaitParkingView();
    }

    private View awaitParkingView() {
        // The fragment transaction and view creation run after the click, so both the fragment
        // type and a non-null view are polled for.
        AppHarness.waitFor(() -> mainFragment() instanceof ParkingFragment && mainFragment().getView() != null);
        return mainFragment().getView();
    }

    private androidx.fragment.app.Fragment mainFragment() {
        // Fragment now hosted in main_layout, or null when there is none.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private ListView permits() {
        // Returns null instead of failing while the permits fragment or its view is not up, so it
        // can be polled inside waitFor.
        return mainFragment() == null || mainFragment().getView() == null ? null
                : (ListView) mainFragment().getView().findViewById(R.id.permits_listv);
    }

    /** Picks the zone on the wheel of nearest zones, once the zone picked on opening is priced. */
    private static void pickZone(View parking, String label) {
        awaitPrice(parking);
        parking.findViewById(R.id.parking_place_txtv).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        turnTo(dialog.findViewById(R.id.parking_zone_wheel), label);
        dialog.findViewById(R.id.done_btn).performClick();
        awaitPrice(parking);
    }

    private static void awaitPrice(View parking) {
        // A non-empty rate text is taken as the sign that a zone's prices have arrived.
        AppHarness.waitFor(() -> !text(parking, R.id.parking_rate_txt).isEmpty());
    }

    /** Turns the wheel as a user's scroll would, one item at a time, until the label shows. */
    private static void turnTo(WheelView wheel, String label) {
        // Starts at index 0 and steps up by one until the label shows, e.g. a label at index 3 is
        // reached after setting 0, 1, 2 and 3; the assertion fails once 60 items have been tried.
        for (int i = 0; !label.equals(String.valueOf(wheel.getCurrentItem())); i++) {
            assertTrue(label + " not on the wheel", i < 60);
            wheel.setCurrentItem(i);
        }
    }

    /** Presses OK on the payment confirmation and returns its text. */
    private static String confirm() {
        // Reads the newest alert dialog, so it must be called right after the step that shows the
        // confirmation.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(confirm).getMessage().toString();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    private static ActiveParking awaitRow() {
        // Returns only the first row for the test account, which is why each test starts and ends
        // with no parking running.
        AppHarness.waitFor(() -> !ActiveParking.getByLogin(AppHarness.EMAIL).isEmpty());
        return ActiveParking.getByLogin(AppHarness.EMAIL).get(0);
    }

    private static void assertReceipt(int session, String total) {
        // Requiring a session_id view in a showing popup tells the receipt apart from earlier
        // popups such as the payment picker.
        AppHarness.waitFor(() -> latestPopup().getContentView().findViewById(R.id.session_id) != null
                && latestPopup().isShowing());
        View receipt = latestPopup().getContentView();
        assertEquals(Integer.toString(session), text(receipt, R.id.session_id));
        assertEquals(total, text(receipt, R.id.total_txtv));
    }

    private static long nextAlarm() {
        AlarmManager alarms = (AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE);
        // Earliest alarm Robolectric holds as scheduled, in epoch milliseconds.
        return shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs();
    }

    /** A one-hour wallet session in zone 1001 started from another phone, brought in by the app's poller. */
    private int parkElsewhere() {
        // Starts the session on the server through the harness: plate CA 7ABC123, 60 minutes, paid
        // from the wallet.
        int id = AppHarness.parkingRequest("action", "startparking", "parking_zone", "1", "license_plate", "7ABC123",
                "license_state", "CA", "duration_in_minutes", "60", "type", "wallet").parkingSession;
        // The poller is run once by hand so the new session is pulled into the local ActiveParking
        // table.
        new CurrentParkingUpdater(main).run();
        AppHarness.waitFor(() -> ActiveParking.getByParkingSession(id) != null);
        return id;
    }

    /** Taps the session's countdown slot on the map and waits for the popup's session info. */
    private View openCurrentParking(int id) {
        // A one-element array lets the lambda below record the slot it finds.
        View[] slot = new View[1];
        AppHarness.waitFor(() -> {
            // The map has three countdown slots; the session's slot is the one whose tag equals
            // its session id.
            for (int slotId : new int[] {R.id.time_lyt_1, R.id.time_lyt_2, R.id.time_lyt_3}) {
                if (Integer.valueOf(id).equals(main.findViewById(slotId).getTag())) {
                    slot[0] = main.findViewById(slotId);
                }
            }
            return slot[0] != null;
        });
        slot[0].performClick();
        View popup = latestPopup().getContentView();
        // The popup is ready once it shows the plate the session was started with.
        AppHarness.waitFor(() -> text(popup, R.id.license_plate_member_txtv).equals("CA 7ABC123"));
        return popup;
    }

    /** Adds or deletes a plate of the account through the profile screen's manager. */
    private static void editPlate(String action, String plate, String state) {
        // Set by either callback, so the wait ends on success and on error alike.
        boolean[] done = new boolean[1];
        LicensePlateEditManager manager = new LicensePlateEditManager(AppHarness.app());
        manager.setDelegate(new RequestManager.Delegate() {
            @Override
            public void managerResult(HashMap<String, Object> result) {
                done[0] = true;
            }

            @Override
            public void managerError(String error, String errorNo) {
                done[0] = true;
            }
        });
        HashMap<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("license_plate", plate);
        params.put("license_state", state);
        manager.request(params);
        AppHarness.waitFor(() -> done[0]);
    }

    private static ParkingZone zone(String number) {
        // Throws if no zone with that number is stored locally, since get(0) runs on an empty
        // list.
        return ParkingZone.getByNumber(number, false).get(0);
    }

    private static PopupWindow latestPopup() {
        // Newest popup window the app has shown, which may already be dismissed; callers check
        // isShowing where that matters.
        return shadowOf(AppHarness.app()).getLatestPopupWindow();
    }
}
