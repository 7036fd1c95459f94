/*
 * Drives the Profile and Wallet tabs end to end under Robolectric against the harness server. A
 * test logs in, opens a tab with openProfile or openWallet, and acts through clicks, popups and
 * dialogs. It then waits on the screen, toasts, the Session or the stored preferences. Users come
 * from register and cards from addCard, both sent through the app's own request managers via send,
 * which fails the test on any server error. click and confirm idle the main looper so posted work
 * runs before the next check.
 */
package com.garrovik.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garrovik.mobileapp.data.LicensePlateGson;
import com.garrovik.mobileapp.gui.MainActivity;
import com.garrovik.mobileapp.gui.WalletSetupFragment;
import com.garrovik.mobileapp.utils.Preferences;
import com.garrovik.mobileapp.webservice.NewUserManager;
import com.garrovik.mobileapp.webservice.Session;
import com.garrovik.mobileapp.webservice.WalletSetupManager;
import com.synerex.libs.sys.utils.webservice.RequestManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;

/**
 * The Profile and Wallet tabs of Settings: profile, password, plates, wallet, card setup, billing
 * zip, card removal, auto-recharge and the card-expiry reminder. Tests that change an account
 * register their own user, so the shared seed user stays as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String PASSWORD = "secret99";

    /**
     * Runs the application's onDestroy after every test, so what one test started in the shared
     * application object is ended before the next.
     */
    @After
    public void stopPollers() {
        ((Garrovik) AppHarness.app()).onDestroy();
    }

    @Test
    public void profileShowsTheUserAndSavesAnEdit() {
        // The profile must show exactly what register sent.
        String email = register();
        MainActivity main = openProfile(AppHarness.logIn(email, PASSWORD));
        assertEquals(email, text(main, R.id.email_txtv));
        assertEquals("Alex", text(main, R.id.first_name_txtv));
        assertEquals("4155550199", text(main, R.id.phone_number_txtv));

        // Edit opens a popup window rather than a dialog, so its fields are found through
        // latestPopup.
        click(main, R.id.edit_profile_btn);
        View popup = latestPopup();
        String newEmail = "renamed." + email;
        ((EditText) popup.findViewById(R.id.email_txtv)).setText(newEmail);
        ((EditText) popup.findViewById(R.id.last_name_txtv)).setText("Renamed");
        popup.findViewById(R.id.update_profile_data_btn).performClick();
        // The update reaches the server asynchronously; the test waits until the screen shows the
        // new address before checking the rest.
        AppHarness.waitFor(() -> newEmail.equals(text(main, R.id.email_txtv)));
        assertEquals("Renamed", text(main, R.id.last_name_txtv));
        // The stored login name must follow the edited address.
        assertEquals(newEmail, new Preferences(AppHarness.app()).getString("login"));

        // Logging in afresh with the new address shows that the server, not just the screen, kept
        // both changes.
        AppHarness.logIn(newEmail, PASSWORD);
        assertEquals("Renamed", Session.getInstance().lastname);
    }

    @Test
    public void changePasswordShowsTheServersRefusalThenChangesIt() {
        String email = register();
        MainActivity main = openProfile(AppHarness.logIn(email, PASSWORD));
        click(main, R.id.change_password_btn);
        View popup = latestPopup();
        ((EditText) popup.findViewById(R.id.old_pass_edtx)).setText("not-my-password");
        ((EditText) popup.findViewById(R.id.new_pass_edtx)).setText("changed77");
        ((EditText) popup.findViewById(R.id.confirm_new_pass_edtx)).setText("changed77");
        // A wrong current password must come back from the server as a toast carrying the server's
        // own message.
        popup.findViewById(R.id.change_pass_btn).performClick();
        AppHarness.waitFor(() -> "The current password is incorrect".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) popup.findViewById(R.id.old_pass_edtx)).setText(PASSWORD);
        // The same popup is reused with the right current password.
        popup.findViewById(R.id.change_pass_btn).performClick();
        AppHarness.waitFor(() -> main.getString(R.string.password_was_changed).equals(ShadowToast.getTextOfLatestToast()));
        // A log-in with the new password is the final proof that the change reached the server.
        AppHarness.logIn(email, "changed77");
    }

    @Test
    public void platesAreCheckedAddedMadeDefaultAndDeleted() {
        MainActivity main = openProfile(AppHarness.logIn(register(), PASSWORD));
        // The list starts with the one plate register sent, so a new plate lands at index 1.
        ListView plates = main.findViewById(R.id.licence_plate_lstv);
        ((EditText) main.findViewById(R.id.new_licence_plate_txtv)).setText("6abc777");
        ((EditText) main.findViewById(R.id.new_state_plate_txtv)).setText("XX");
        // An unknown state code is refused at once: the toast is checked right after the click,
        // with no wait.
        click(main, R.id.add_licence_btn);
        assertEquals(main.getString(R.string.type_correct_state), ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.new_state_plate_txtv)).setText("ca");
        // A lower-case state is accepted, and the server reply grows the list to two.
        click(main, R.id.add_licence_btn);
        AppHarness.waitFor(() -> plates.getCount() == 2);

        // Tapping the new plate's name and confirming the dialog makes it the default and takes
        // the flag off the first plate.
        plates.getAdapter().getView(1, null, plates).findViewById(R.id.name_txtv).performClick();
        confirm();
        AppHarness.waitFor(() -> plate(plates, 1).isDefault() && !plate(plates, 0).isDefault());
        // The plate typed in lower case comes back upper-cased.
        assertEquals("6ABC777", plate(plates, 1).getPlate());

        // Waits for the add button to be clickable again before the delete, so the next request
        // starts only after the screen has re-enabled its controls.
        AppHarness.waitFor(() -> main.findViewById(R.id.add_licence_btn).isClickable());
        // Deleting the original plate at index 0 leaves the new one alone in the list.
        plates.getAdapter().getView(0, null, plates).findViewById(R.id.del_btn).performClick();
        confirm();
        AppHarness.waitFor(() -> plates.getCount() == 1);
        assertEquals("6ABC777", plate(plates, 0).getPlate());
    }

    @Test
    public void addedPlateIsTheOneSentThoughTheFieldChangesBeforeTheReply() {
        MainActivity main = openProfile(AppHarness.logIn(register(), PASSWORD));
        ListView plates = main.findViewById(R.id.licence_plate_lstv);
        EditText plateField = main.findViewById(R.id.new_licence_plate_txtv);
        plateField.setText("8def888");
        ((EditText) main.findViewById(R.id.new_state_plate_txtv)).setText("ca");
        main.findViewById(R.id.add_licence_btn).performClick();
        // The field changes after the click but before the reply; the list must still show the
        // plate as it was sent, upper-cased, with its state upper-cased too.
        plateField.setText("8DEF8");
        AppHarness.waitFor(() -> plates.getCount() == 2);
        assertEquals("8DEF888", plate(plates, 1).getPlate());
        assertEquals("CA", plate(plates, 1).getState());
    }

    @Test
    public void walletTabShowsTheSeedUsersWallet() {
        MainActivity main = openWallet(AppHarness.logIn());
        assertEquals("Dana Driver", text(main, R.id.first_last_name_txtv));
        assertEquals("XXXX-XXXX-XXXX-1111", text(main, R.id.card_number_txtv));
        assertEquals("12/2030", text(main, R.id.expiration_txtv));
        assertEquals("94105", text(main, R.id.zip_txtv));
        // The balance is kept in cents: for example, 1234 shows as $12.34, always with two
        // decimals in US format.
        assertEquals(String.format(Locale.US, "$%.2f", Session.getInstance().walletInfoGson.balance / 100.),
                text(main, R.id.balance_txtv));
        assertEquals("$25.00", text(main, R.id.recharge_amount_txtv));
    }

    @Test
    public void cardSetupRefusesABadNumberThenSavesTheCard() {
        MainActivity main = openWallet(AppHarness.logIn(register(), PASSWORD));
        // A fresh user has no card, so the number field starts empty.
        assertEquals("", text(main, R.id.card_number_txtv));
        click(main, R.id.update_credit_card_btn);
        // The card form opens only after the confirmation's agree button.
        click(main, R.id.confirmation_agree_btn);

        ((EditText) main.findViewById(R.id.first_name_edtx)).setText("Alex");
        ((EditText) main.findViewById(R.id.last_name_edtx)).setText("Tester");
        ((TextView) main.findViewById(R.id.zip_edtx)).setText("94110");
        click(main, R.id.expiration);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Two years ahead keeps the expiry in the future whatever today's date is.
        int year = LocalDate.now().getYear() + 2;
        ((DatePicker) shadowOf(picker).getView()).updateDate(year, 5, 1);
        // DatePicker months count from zero, so month 5 is June and the field shows 06/ followed
        // by the year.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button is clicked directly, not through click, so the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("06/" + year, text(main, R.id.expiration));

        ((EditText) main.findViewById(R.id.card_number_edtx)).setText("4111111111111112");
        // This number fails the Luhn check, and the refusal toast is checked before any wait.
        click(main, R.id.update_btn);
        assertEquals("Please select the correct type of credit card.", ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.card_number_edtx)).setText("4111111111111111");
        click(main, R.id.update_btn);
        // The wallet tab reloads on the WALLET_UPDATE notice, which ObserverHandler posts with a delay.
        AppHarness.waitFor(() -> "XXXX-XXXX-XXXX-1111".equals(text(main, R.id.card_number_txtv)));
        // The saved expiry is the one picked, and the card form layout is hidden once the card is
        // saved.
        assertEquals("06/" + year, text(main, R.id.expiration_txtv));
        assertEquals(View.GONE, main.getAdditionalMainLayout().getVisibility());
    }

    @Test
    public void cardSetupAnsweredAfterTheUserLeftTheAppStillSavesTheCard() {
        MainActivity main = openWallet(AppHarness.logIn(register(), PASSWORD));
        click(main, R.id.update_credit_card_btn);
        click(main, R.id.confirmation_agree_btn);
        ((EditText) main.findViewById(R.id.first_name_edtx)).setText("Alex");
        ((EditText) main.findViewById(R.id.last_name_edtx)).setText("Tester");
        ((TextView) main.findViewById(R.id.zip_edtx)).setText("94110");
        ((EditText) main.findViewById(R.id.card_number_edtx)).setText("4111111111111111");
        click(main, R.id.expiration);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(picker).getView()).updateDate(LocalDate.now().getYear() + 2, 5, 1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Kept so that its clickable state can be read after the activity is gone.
        View update = main.findViewById(R.id.update_btn);
        update.performClick();

        // The user backs out of the app before the reply arrives.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy are called in the platform's order.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        // The reply must still be handled with no activity: the button is re-enabled and the
        // Session records a card.
        AppHarness.waitFor(() -> update.isClickable() && Session.getInstance().isCreditCardFilled());
    }

    @Test
    public void billingZipPromptSendsTheZip() {
        // The card is saved with an empty zip, so the prompt has something to ask for.
        MainActivity main = openWallet(logInWithCard("12/2031", ""));
        Session session = Session.getInstance();
        // Forced on so that askForZipCodeIfAbsent asks instead of going straight to the callback.
        session.billingZipCodeIsRequired = true;
        final boolean[] paid = new boolean[1];
        WalletSetupFragment.askForZipCodeIfAbsent(main, v -> paid[0] = true);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // While the prompt is open, the callback has not run.
        assertFalse(paid[0]);
        ((EditText) shadowOf(prompt).getView()).setText("94133");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The zip is sent, and the Session's wallet picks it up once the server answers.
        AppHarness.waitFor(() -> "94133".equals(session.walletInfoGson.zip));

        // With a zip now present, the callback runs at once, with no prompt and no wait.
        WalletSetupFragment.askForZipCodeIfAbsent(main, v -> paid[0] = true);
        assertTrue(paid[0]);
    }

    @Test
    public void removeCardClearsItOnTheServer() {
        MainActivity main = openWallet(logInWithCard("12/2031", "94110"));
        // Removal is sent by one click, with no dialog to confirm.
        click(main, R.id.clear_credit_card_btn);
        AppHarness.waitFor(() -> text(main, R.id.card_number_txtv).isEmpty());
        assertEquals("", text(main, R.id.expiration_txtv));
        assertFalse(Session.getInstance().isCreditCardFilled());
    }

    @Test
    public void rechargeAmountPopupSetsTheAmount() {
        MainActivity main = openWallet(logInWithCard("12/2031", "94110"));
        click(main, R.id.recharge_amount_lyt);
        View popup = latestPopup();
        popup.findViewById(R.id.amount_75_rbtn).performClick();
        popup.findViewById(R.id.change_btn).performClick();
        // Amounts are kept in cents: the 75 choice becomes 7500 and is shown as $75.00.
        AppHarness.waitFor(() -> Session.getInstance().walletInfoGson.rechargeAmount == 7500);
        assertEquals("$75.00", text(main, R.id.recharge_amount_txtv));
    }

    @Test
    public void refusedRechargeAmountIsShownAndFreesTheCardButtons() {
        MainActivity main = openWallet(logInWithCard("12/2031", "94110"));
        Session.getInstance().walletInfoGson.walletId = -1; // a wallet the server no longer knows
        click(main, R.id.recharge_amount_lyt);
        View popup = latestPopup();
        popup.findViewById(R.id.amount_75_rbtn).performClick();
        // The server refuses the change, and its message is shown as a toast.
        popup.findViewById(R.id.change_btn).performClick();
        AppHarness.waitFor(() -> "Wallet not found".equals(ShadowToast.getTextOfLatestToast()));
        // Both card buttons must be clickable again after the refusal, not left disabled.
        assertTrue(main.findViewById(R.id.update_credit_card_btn).isClickable());
        assertTrue(main.findViewById(R.id.clear_credit_card_btn).isClickable());
    }

    @Test
    public void expiryReminderFollowsTheLastTenDaysOfTheCardsMonth() {
        LocalDate today = LocalDate.now();
        String thisMonth = String.format(Locale.US, "%02d/%d", today.getMonthValue(), today.getYear());
        // Days from today to the month's last day; for example, day 25 of a 30-day month gives 5.
        int daysLeft = today.lengthOfMonth() - today.getDayOfMonth();
        String email = register();
        // With no card there is nothing to remind about.
        assertNull(reminderShownAtLogIn(email));
        addCard(thisMonth, "94110");
        // A card ending this month brings the reminder only within its last ten days: 5 days left
        // shows the 5-day text, 0 shows the tomorrow text, and 12 shows none.
        assertEquals(daysLeft <= 10 ? reminder(daysLeft) : null, reminderShownAtLogIn(email));

        // The same month of a later year is not this card's last month.
        addCard(String.format(Locale.US, "%02d/%d", today.getMonthValue(), today.getYear() + 1), "94110");
        assertNull(reminderShownAtLogIn(email));
    }

    @Test
    public void luhnRuleRefusesAChangedDigit() {
        // Each refused number differs from an accepted one in a single digit.
        assertTrue(WalletSetupFragment.luhnValidationCheck("4111111111111111"));
        assertTrue(WalletSetupFragment.luhnValidationCheck("5555555555554444"));
        assertFalse(WalletSetupFragment.luhnValidationCheck("4111111111111121"));
        assertFalse(WalletSetupFragment.luhnValidationCheck("5555555555554445"));
    }

    private static String reminder(int daysLeft) {
        // Zero days left, the last day of the card's month, gets its own wording.
        return daysLeft == 0 ? "Your credit card will expire (is expiring) tomorrow."
                : String.format("Your credit card will expire in %d days.", daysLeft);
    }

    /**
     * Logs in, as each app start does, waits for the main screen's card check and returns the
     * reminder it showed, if any.
     */
    private static String reminderShownAtLogIn(String email) {
        Preferences prefs = new Preferences(AppHarness.app());
        // Zeroing the stored last-check time lets the check run again, and the value turning
        // positive marks that it ran.
        prefs.putLong("last_check_expiration_date", 0);
        // Resetting the shadow's dialogs keeps an alert from an earlier log-in from being read as
        // this one's.
        ShadowAlertDialog.reset();
        AppHarness.logIn(email, PASSWORD);
        AppHarness.waitFor(() -> prefs.getLong("last_check_expiration_date") > 0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // No alert means no reminder was shown.
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    private static MainActivity openProfile(MainActivity main) {
        click(main, R.id.settings_tgl);
        click(main, R.id.profile_tab_btn);
        // Data has loaded once the email is filled and the password button is clickable.
        AppHarness.waitFor(() -> !text(main, R.id.email_txtv).isEmpty()
                && main.findViewById(R.id.change_password_btn).isClickable());
        return main;
    }

    private static LicensePlateGson plate(ListView plates, int position) {
        // Each list item is the LicensePlateGson the adapter holds.
        return (LicensePlateGson) plates.getAdapter().getItem(position);
    }

    private static View latestPopup() {
        // Popup windows are read from the application's shadow, taking the latest one opened.
        return shadowOf(AppHarness.app()).getLatestPopupWindow().getContentView();
    }

    private static void confirm() {
        // Presses the latest dialog's positive button, then idles the main looper so the work it
        // posted runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity openWallet(MainActivity main) {
        click(main, R.id.settings_tgl);
        click(main, R.id.wallet_tab_btn);
        // The tab has loaded once the name is filled and the card button is clickable.
        AppHarness.waitFor(() -> !text(main, R.id.first_last_name_txtv).isEmpty()
                && main.findViewById(R.id.update_credit_card_btn).isClickable());
        return main;
    }

    private static MainActivity logInWithCard(String expiration, String zip) {
        AppHarness.logIn(register(), PASSWORD);
        // The card is added straight through WalletSetupManager, not through the screen.
        addCard(expiration, zip);
        // Logs in again so that no wallet reply still on its way can carry the wallet without the card.
        return AppHarness.logIn(Session.getInstance().login, PASSWORD);
    }

    /** Registers a fresh user through the app's NewUserManager, so no test changes the seed user. */
    private static String register() {
        // The server must be running before the request.
        AppHarness.startServer();
        // nanoTime keeps the addresses apart between calls and runs.
        String email = "account" + System.nanoTime() + "@example.com";
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", PASSWORD);
        params.put("firstname", "Alex");
        params.put("lastname", "Tester");
        params.put("phone_number", "4155550199");
        // Each new user starts with one plate, which the plate tests count on at index 0.
        params.put("license_plate", "5NEW555");
        params.put("license_state", "CA");
        params.put("license_nickname", "Car");
        NewUserManager manager = new NewUserManager(AppHarness.app());
        send(manager, () -> manager.request(params));
        return email;
    }

    private static void addCard(String expiration, String zip) {
        HashMap<String, String> params = new HashMap<>();
        params.put("firstname", "Alex");
        params.put("lastname", "Tester");
        params.put("zip", zip);
        params.put("card_number", "4111111111111111");
        params.put("expiration", expiration);
        // The recharge amount is in cents: 2500 is 25 dollars.
        params.put("recharge_amount", "2500");
        params.put("withdrawn", "0");
        WalletSetupManager manager = new WalletSetupManager(AppHarness.app());
        send(manager, () -> manager.request(params));
    }

    private static void send(RequestManager manager, Runnable request) {
        final String[] outcome = new String[1];
        // The delegate is set before the request runs so that a fast reply is not missed; it
        // records ok or the server's error text.
        manager.setDelegate(new RequestManager.Delegate() {
            @Override
            public void managerResult(HashMap<String, Object> result) {
                outcome[0] = "ok";
            }

            @Override
            public void managerError(String error, String errorNo) {
                outcome[0] = error;
            }
        });
        request.run();
        AppHarness.waitFor(() -> outcome[0] != null);
        // A server error fails here, with its message in the assertion.
        assertEquals("ok", outcome[0]);
    }

    private static void click(MainActivity main, int id) {
        // Clicks, then idles the main looper so the work the click posted runs before the caller's
        // next check.
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity main, int id) {
        // Fails with a ClassCastException if the view is not a TextView.
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
