/*
 * Robolectric tests open the Settings tab after a harness login and check what its toggles write
 * into Preferences and what the toggles show after leaving the tab and coming back. Preferences
 * stores the resource id of the chosen toggle in each group and maps it to a value: expiry in
 * milliseconds, promotion distance in meters and transaction keeping in days. The feedback, log,
 * terms and logout rows are checked through the activities they start. After each test the
 * application's onDestroy is called.
 */
package com.garrovik.mobileapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garrovik.mobileapp.gui.LoginActivity;
import com.garrovik.mobileapp.gui.MainActivity;
import com.garrovik.mobileapp.gui.TermsConditionsActivity;
import com.garrovik.mobileapp.utils.Preferences;
import com.synerex.libs.sys.utils.LocationNearest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Settings tab: stored choices, feedback and log mails, terms, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Expiry values are in milliseconds, e.g. 45 * MINUTE is 2,700,000.
     */
    private static final long MINUTE = 60 * 1000;

    @After
    public void stopPollers() {
        ((Garrovik) AppHarness.app()).onDestroy();
    }

    @Test
    public void choicesAreStoredAndReadBack() {
        MainActivity main = openSettings();
        Preferences prefs = new Preferences(AppHarness.app());
        // These three toggles are the defaults after a fresh login: 15 minutes, 1 mile and 30
        // days.
        assertTrue(checked(main, R.id.time_15_min_btn) && checked(main, R.id.mile1_tog) && checked(main, R.id.days_30_tog));

        click(main, R.id.time_45_min_btn);
        click(main, R.id.mile5_tog);
        click(main, R.id.days_7_tog);
        // The toggle's current state is read first, so the check holds whichever default it has;
        // clicking its row flips it.
        boolean activeShown = checked(main, R.id.show_active_parking_tgl);
        click(main, R.id.show_active_parking_lyt);
        click(main, R.id.show_24_hours_lyt);
        assertFalse(checked(main, R.id.time_15_min_btn) || checked(main, R.id.mile1_tog) || checked(main, R.id.days_30_tog));
        assertEquals(45 * MINUTE, prefs.getExpirationTime());
        // Five miles is stored in meters, compared within 0.01.
        assertEquals(5 * LocationNearest.METER_PER_MILES, prefs.getPromotionsDistance(), 0.01f);
        assertEquals(7, prefs.getStoringTransaction());
        assertEquals(!activeShown, prefs.getBoolean("show_active_parking"));
        assertFalse(prefs.getBoolean("show_24_hours_parking"));

        // The tab is left and reopened; the toggles must then show the stored choices.
        click(main, R.id.profile_tab_btn);
        click(main, R.id.settings_tab_btn);
        assertTrue(checked(main, R.id.time_45_min_btn) && checked(main, R.id.mile5_tog) && checked(main, R.id.days_7_tog));
        assertEquals(!activeShown, checked(main, R.id.show_active_parking_tgl));
        assertFalse(checked(main, R.id.show_24_hours_tgl));
    }

    @Test
    public void preferencesMapTheStoredToggleIds() {
        Preferences prefs = new Preferences(AppHarness.app());
        // With nothing stored, the getters return the same defaults as the toggles.
        assertEquals(15 * MINUTE, prefs.getExpirationTime());
        assertEquals(LocationNearest.METER_PER_MILES, prefs.getPromotionsDistance(), 0.01f);
        assertEquals(30, prefs.getStoringTransaction());

        // Stored values are view ids; the off toggles map to 0 ms and to a distance of -1.
        prefs.putInt("prior_expiration_pref", R.id.time_off_btn);
        prefs.putInt("promo_distance_pref", R.id.off_mile_tog);
        prefs.putInt("storing_transaction_pref", R.id.days_90_tog);
        assertEquals(0, prefs.getExpirationTime());
        assertEquals(-1, prefs.getPromotionsDistance(), 0f);
        assertEquals(90, prefs.getStoringTransaction());

        // -1 is stored when a group is left with no choice.
        prefs.putInt("promo_distance_pref", -1);
        prefs.putInt("storing_transaction_pref", -1);
        // A stored -1 gives a distance of 0, unlike the off toggle's -1, and 0 days.
        assertEquals(0, prefs.getPromotionsDistance(), 0f);
        assertEquals(0, prefs.getStoringTransaction());
        // The static overload maps an id directly; an id of 0 matches no toggle and gives 0.
        assertEquals(30 * MINUTE, Preferences.getExpirationTime(R.id.time_30_min_btn));
        assertEquals(0, Preferences.getExpirationTime(0));
    }

    @Test
    public void feedbackLogsTermsAndLogout() {
        MainActivity main = openSettings();
        // Both mails must go to the address from the support_email string.
        String[] support = {main.getString(R.string.support_email)};
        click(main, R.id.send_feedback_lyt);
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertArrayEquals(support, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(main, R.id.system_logs_lyt);
        Intent log = shadowOf(main).getNextStartedActivity();
        assertArrayEquals(support, log.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The log mail carries a text body.
        assertNotNull(log.getStringExtra(Intent.EXTRA_TEXT));

        click(main, R.id.terms_and_conditions_lyt);
        TermsConditionsActivity terms = AppHarness.openStarted(main, TermsConditionsActivity.class);
        TextView text = terms.findViewById(R.id.terms_and_conditions_txtv);
        // The terms text is filled later, so the test waits for it before checking how it starts.
        AppHarness.waitFor(() -> text.getText().length() > 0);
        assertTrue(text.getText().toString().startsWith("Terms and Conditions"));

        click(main, R.id.logout_btn);
        // Logout finishes the main activity and starts the login screen.
        assertTrue(main.isFinishing());
        AppHarness.openStarted(main, LoginActivity.class);
    }

    private static MainActivity openSettings() {
        MainActivity main = AppHarness.logIn();
        // The settings toggle opens the tab used by the checks.
        click(main, R.id.settings_tgl);
        return main;
    }

    private static boolean checked(MainActivity main, int id) {
        return ((CompoundButton) main.findViewById(id)).isChecked();
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Idling runs the work a click posts before the next check reads the views or preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
