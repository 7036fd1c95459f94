/*
 * Tests the main screen after a real login. The setup signs the seed user in, fixes a GPS position
 * near the seed data, syncs the four tables, then rebuilds MainActivity so it starts with full
 * tables and a known position. Views are found through the main field: map markers as rows tagged
 * with a Marker and found by content description, the three countdown slots by the session id in
 * their tag, and lists by the type of their fragment. Every test ends with closeMainScreen. Tests
 * that set parkings by hand first stop the app's pollers so the server's data does not replace
 * them.
 */
package com.garrovik.mobileapp;

import static com.garrovik.mobileapp.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.garrovik.mobileapp.data.ActiveParkingGson;
import com.garrovik.mobileapp.data.Merchant;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.gui.MainActivity;
import com.garrovik.mobileapp.gui.MerchantsFragment;
import com.garrovik.mobileapp.gui.ParkingListFragment;
import com.garrovik.mobileapp.gui.ParkingTimer;
import com.garrovik.mobileapp.gui.PermitsFragment;
import com.garrovik.mobileapp.gui.SettingsFragmentTabHost;
import com.garrovik.mobileapp.gui.TransactionFragment;
import com.garrovik.mobileapp.utils.Preferences;
import com.garrovik.mobileapp.webservice.CurrentParkingUpdater;
import com.garrovik.mobileapp.webservice.ParkingManager;
import com.garrovik.mobileapp.webservice.ParkingZoneUpdater;
import com.garrovik.mobileapp.webservice.Session;
import com.google.android.gms.maps.model.Marker;
import com.synerex.libs.sys.utils.ObserverHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Reassigned by the setup and by tests that reopen the screen. closeMainScreen closes
     * whichever instance this holds, so a test must close the old screen before it builds a new
     * one.
     */
    private MainActivity main;

    @Before
    public void logIn() {
        // This login's screen only hosts the first sync; it is closed below.
        main = AppHarness.logIn();
        // near the seed zones and merchants in San Francisco
        simulateLocation(37.7890, -122.4000);
        AppHarness.sync();
        // the main screen's next start finds the filled tables and the position; closing this one
        // also drops the map layout a screen left open by an earlier test would share
        closeMainScreen();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void closeMainScreen() {
        // the map layout and the promotions ticker are shared by the app's screens: close this one
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The lifecycle calls go through the instrumentation, so they work on activities built any
        // way, including the one logIn returned.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        main.getWindowManager().removeViewImmediate(main.getWindow().getDecorView());
    }

    @Test
    public void mapZoneInfoWindowOpensParkingOnThatZone() {
        // The Market Street marker is the sign that markers are drawn; after it, the other zones
        // and merchants are expected at once.
        AppHarness.waitFor(() -> markerRow("Market Street") != null);
        for (String title : new String[] {"Mission Lot", "Howard Garage", "Corner Coffee", "Bay Books", "City Deli"}) {
            assertNotNull(title, markerRow(title));
        }
        // Clicking a marker row opens its info window, which is found by its "info window"
        // description. Clicking that opens parking for the zone.
        markerRow("Mission Lot").performClick();
        byDescription(main.getWindow().getDecorView(), "info window").performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.parking_place_txtv) != null);
        // The place text is the zone number and zone name joined by a colon.
        assertEquals("2002:Mission Lot", text(main.findViewById(R.id.parking_place_txtv)));
    }

    @Test
    public void zoneListRowOpensParkingOnThatZone() {
        ListView list = list(ParkingListFragment.class);
        // The list holds the three seed zones, and Howard Garage is the third row, index 2.
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 3);
        list.getAdapter().getView(2, null, list).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.parking_place_txtv) != null);
        assertEquals("3003:Howard Garage", text(main.findViewById(R.id.parking_place_txtv)));
    }

    @Test
    public void merchantsListShowsValidatingMerchantsNearby() {
        ListView list = list(MerchantsFragment.class);
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, list.getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Corner Coffee", text(row.findViewById(R.id.parking_title_txt)));
    }

    @Test
    public void merchantRowReusedForMerchantWithoutPhoneShowsNoPhone() {
        ListView list = list(MerchantsFragment.class);
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(0, null, list);
        ((Merchant) list.getAdapter().getItem(1)).phone = "";
        row = list.getAdapter().getView(1, row, list);
        assertEquals("", text(row.findViewById(R.id.parking_phone_txt)));
    }

    @Test
    public void mapScreenClosedBeforeTheFirstFixIgnoresIt() {
        closeMainScreen();
        // With the last known GPS position removed, the new screen has no fix when it starts.
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.waitFor(() -> markerRow("Market Street") != null);
        closeMainScreen();
        // the next main screen starts the updates again, and a fix comes before its map is laid out
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).create();
        // The fix comes after create only, before start and layout. Idling the looper delivers it
        // while the map is not yet laid out, and the test passes if nothing throws.
        simulateLocation(37.7890, -122.4000);
        shadowOf(Looper.getMainLooper()).idle();
        // Assigning the finished screen to main lets the After hook close it.
        main = next.start().postCreate(null).resume().visible().get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the flipper flips only where views are drawn
    public void promotionsTickerFlipsWelcomeTextsNearby() {
        TextView first = main.findViewById(R.id.promotion1_txtv);
        TextView second = main.findViewById(R.id.promotion2_txtv);
        assertEquals("Coffee validates your parking", text(first));
        assertEquals("Welcome to Market Street parking", text(second));
        ViewFlipper flipper = main.findViewById(R.id.flipper);
        assertTrue(flipper.isFlipping());
        // The flipper starts on the first text. Each round of waitFor moves the looper clock 200
        // ms, so the flip interval passes without waiting that long in real time.
        AppHarness.waitFor(() -> flipper.getCurrentView() == second);
    }

    @Test
    public void countdownSlotOpensSessionInfo() {
        // Earlier sessions are stopped so the new one is sure to get a slot.
        AppHarness.stopAllParkings();
        // Starts a 30-minute wallet parking on zone 1, as a second phone would. The reply's
        // session id is the tag of the slot to look for.
        int session = AppHarness.parkingRequest("action", ParkingManager.START_PARKING_ACTION,
                ParkingManager.PARKING_ZONE_TAG, "1", ParkingManager.TYPE_TAG, ParkingManager.WALLET_VAL,
                ParkingManager.DURATION_IN_MINUTES, "30", ParkingManager.LICENSE_PLATE_TAG, "7ABC123",
                ParkingManager.LICENSE_STATE_TAG, "CA").parkingSession;
        // One run of the current-parking poll brings the new session into the app.
        new CurrentParkingUpdater(app()).run();
        AppHarness.waitFor(() -> slot(session) != null);
        assertEquals(View.VISIBLE, slot(session).getVisibility());
        slot(session).performClick();
        // The click opens a popup whose zone name is filled in later, hence the wait.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        AppHarness.waitFor(() -> "Market Street".equals(text(popup.getContentView().findViewById(R.id.zone_txtv))));
        // The plate line is the state, a space, then the plate number.
        assertEquals("CA 7ABC123", text(popup.getContentView().findViewById(R.id.license_plate_member_txtv)));
    }

    @Test
    public void bottomBarShowsFragmentsAndMapBringsPagerBack() {
        View pager = main.findViewById(R.id.view_pager);
        View passbook = main.findViewById(R.id.passbook_btn);
        View map = main.findViewById(R.id.map_btn);
        // Map is the selected bottom-bar button at start. Passbook shows PermitsFragment in
        // main_layout and hides the pager.
        assertTrue(map.isSelected());
        passbook.performClick();
        AppHarness.waitFor(() -> ((ListView) main.findViewById(R.id.permits_listv)).getAdapter().getCount() > 0);
        assertTrue(passbook.isSelected());
        assertFalse(map.isSelected());
        assertEquals(View.GONE, pager.getVisibility());
        assertTrue(shown() instanceof PermitsFragment);
        main.findViewById(R.id.transactions_btn).performClick();
        // idle runs the fragment change posted by the click before the shown fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(passbook.isSelected());
        assertTrue(shown() instanceof TransactionFragment);
        main.findViewById(R.id.settings_tgl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof SettingsFragmentTabHost);
        map.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.isSelected());
        assertFalse(main.findViewById(R.id.settings_tgl).isSelected());
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_layout).getVisibility());
        // Returning to the map shows the pager on page index 2 and hides main_layout again.
        assertEquals(2, ((ViewPager) pager).getCurrentItem());
    }

    @Test
    public void zipFilterMatchesAnyPartOfTheZip() {
        ListView list = list(ParkingListFragment.class);
        // The zip field sits in the list's parent layout, next to the no-information text.
        EditText zip = ((View) list.getParent()).findViewById(R.id.filterByZip);
        // "4105" is part of every seed zone's zip, so all three rows stay. "94110" matches none,
        // which hides the list. Clearing the field brings all three back, with no wait between the
        // steps.
        zip.setText("4105");
        assertEquals(3, list.getAdapter().getCount());
        zip.setText("94110");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.no_information_txt_view).getVisibility());
        zip.setText("");
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void mapHasNoMarkerForZoneWithoutCoordinates() {
        // The zone has an id, number, name and zip but no coordinates, and is saved straight into
        // the local table.
        ParkingZone nowhere = new ParkingZone();
        nowhere.id = 4;
        nowhere.number = "4004";
        nowhere.name = "Nowhere Lot";
        nowhere.zipcode = "94105";
        nowhere.save();
        // The reload signal makes the screens read the table again. The list shows four rows while
        // the map still has no marker for the new zone.
        ObserverHandler.getInstance().notifyObservers(ParkingZoneUpdater.SIGNAL_RELOAD);
        ListView list = list(ParkingListFragment.class);
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 4 && markerRow("Market Street") != null);
        assertNull(markerRow("Nowhere Lot"));
    }

    @Test
    public void countdownSlotsWarnBeforeAndMarkAfterTheEnd() {
        // no pollers: they would replace these parkings with the server's
        ((Garrovik) app()).onDestroy();
        // The warning window is stored as the id of the 15-minute button.
        new Preferences(main).putInt("prior_expiration_pref", R.id.time_15_min_btn);
        long now = System.currentTimeMillis();
        HashMap<Integer, ActiveParkingGson> parkings = new HashMap<>();
        // These parkings end in 60 minutes, in 5 minutes, and 1 minute ago: outside the 15-minute
        // window, inside it, and past the end. The slots show backgrounds 1, 2 and 3 in that
        // order.
        parkings.put(901, parking(901, now + 60 * 60000));
        parkings.put(902, parking(902, now + 5 * 60000));
        parkings.put(903, parking(903, now - 60000));
        Session.getInstance().getActiveParkingController().refreshActiveParkings(parkings);
        // The tick signal makes the slots redraw now instead of waiting for a timer.
        ObserverHandler.getInstance().notifyObservers(ParkingTimer.SIGNAL_TICK);
        AppHarness.waitFor(() -> slot(901) != null && slot(902) != null && slot(903) != null);
        assertEquals(R.drawable.time_view_1_bg, shadowOf(slot(901).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.time_view_2_bg, shadowOf(slot(902).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.time_view_3_bg, shadowOf(slot(903).getBackground()).getCreatedFromResId());
    }

    @Test
    public void fourthSessionLeavesTheThreeSlotsTheirOwnTimes() {
        ((Garrovik) app()).onDestroy();
        long now = System.currentTimeMillis();
        HashMap<Integer, ActiveParkingGson> parkings = new HashMap<>();
        for (int hours = 1; hours <= 4; hours++) {
            // Session 900+h ends h hours and 10 minutes from now. For example, 902 ends in 2 h 10
            // min and its hours field shows "02".
            parkings.put(900 + hours, parking(900 + hours, now + hours * 60 * 60000 + 10 * 60000));
        }
        Session.getInstance().getActiveParkingController().refreshActiveParkings(parkings);
        ObserverHandler.getInstance().notifyObservers(ParkingTimer.SIGNAL_TICK);
        // three of the four take the three slots, each showing its own hours left
        int[] hours = {R.id.hours_txtv_1, R.id.hours_txtv_2, R.id.hours_txtv_3};
        int[] slots = {R.id.time_lyt_1, R.id.time_lyt_2, R.id.time_lyt_3};
        // Which three of the four sessions get slots is not fixed. The loop reads each slot's tag
        // and checks the hours against that session.
        AppHarness.waitFor(() -> IntStream.of(901, 902, 903, 904).filter(session -> slot(session) != null).count() == 3);
        for (int i = 0; i < slots.length; i++) {
            int session = (Integer) main.findViewById(slots[i]).getTag();
            assertEquals("0" + (session - 900), text(main.findViewById(hours[i])));
        }
    }

    @Test
    public void parkingTimerTicksUntilStopped() {
        List<String> ticks = new ArrayList<>();
        ObserverHandler.Observer observer = ticks::add;
        ObserverHandler.getInstance().addObserver(observer);
        // A separate timer, started and stopped within the test so no ticking is left behind.
        ParkingTimer timer = new ParkingTimer();
        timer.start();
        assertTrue(timer.isStart());
        AppHarness.waitFor(() -> ticks.contains(ParkingTimer.SIGNAL_TICK));
        timer.stop();
        assertFalse(timer.isStart());
        ObserverHandler.getInstance().removeObserver(observer);
    }

    @Test
    public void noticesStillArriveAfterTheSetDelayAfterManyNotices() {
        HashMap<String, Long> arrivals = new HashMap<>();
        // putIfAbsent keeps only the first arrival per tag, so each measured tag is timed once and
        // the "tick" notices leave no entry that matters.
        ObserverHandler.Observer observer = tag -> arrivals.putIfAbsent(tag, SystemClock.uptimeMillis());
        ObserverHandler.getInstance().addObserver(observer);
        // tags the app's own observers pass over; in between, as many notices as 100 minute ticks
        long first = noticeDelay(arrivals, "first");
        for (int i = 0; i < 100; i++) {
            ObserverHandler.getInstance().notifyObservers("tick");
        }
        long last = noticeDelay(arrivals, "last");
        ObserverHandler.getInstance().removeObserver(observer);
        // a delay that grew would add at least 1 ms per notice; observers of other screens that
        // come and go in between only shift the stagger by a few
        assertTrue(first + " ms, then " + last + " ms", last < first + 100);
    }

    /** How long a notice with that tag takes to reach the observer that fills arrivals. */
    private static long noticeDelay(HashMap<String, Long> arrivals, String tag) {
        // The delay is measured on uptime, the clock the looper moves forward. Each 1 ms idle step
        // advances it until the notice is delivered. The loop never ends if the notice never
        // arrives.
        long sent = SystemClock.uptimeMillis();
        ObserverHandler.getInstance().notifyObservers(tag);
        while (!arrivals.containsKey(tag)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        return arrivals.get(tag) - sent;
    }

    /** The map stand-in's row for the marker with that title. */
    private View markerRow(String title) {
        ArrayList<View> found = new ArrayList<>();
        // Content description search matches any description containing the title, ignoring case.
        // The Marker tag is what sets map rows apart from other matching views.
        main.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            if (view.getTag() instanceof Marker) {
                return view;
            }
        }
        return null;
    }

    private Fragment shown() {
        // The fragment now in main_layout, the container the bottom bar fills.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private View slot(int session) {
        for (int id : new int[] {R.id.time_lyt_1, R.id.time_lyt_2, R.id.time_lyt_3}) {
            View slot = main.findViewById(id);
            // Comparing through Integer.valueOf copes with slots whose tag is null. The result is
            // null when no slot shows that session.
            if (Integer.valueOf(session).equals(slot.getTag())) {
                return slot;
            }
        }
        return null;
    }

    private static ActiveParkingGson parking(int session, long endedAt) {
        ActiveParkingGson parking = new ActiveParkingGson();
        parking.parkingSession = session;
        // A prepaid parking on zone 1001 with only the session and end time set. endedAtUtc is in
        // epoch milliseconds, as built from currentTimeMillis by the callers.
        parking.type = ActiveParkingGson.PREPAY_TYPE;
        parking.zoneNumber = "1001";
        parking.endedAtUtc = endedAt;
        return parking;
    }

    private static View byDescription(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The first match or null. Matching is by content description containing the text,
        // ignoring case.
        return found.isEmpty() ? null : found.get(0);
    }

    private ListView list(Class<? extends Fragment> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Only a fragment that has a view counts, so one created but not yet shown is skipped.
            // Both list fragments use the same parking_listv id.
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.parking_listv);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void simulateLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The current time and 5 m accuracy make the fix fresh and precise. simulateLocation also
        // sets the last known position the next screen can read.
        location.setTime(System.currentTimeMillis());
        location.setAccuracy(5);
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
    }
}
