/*
 * Exercises the login-side screens against the stub server. Each test builds activities with
 * Robolectric, drives them with clicks and text edits, and checks started intents, toasts, process
 * kills and stored preferences. The shared preferences choose the path: without "splash_agreed"
 * the login screen starts SplashActivity, while startLogin sets that flag and grants location so
 * the form works at once. Activities started for a result never run by themselves. A test builds
 * each one from the recorded intent and passes its result back with receiveResult, as
 * answerLocationRequest does for the permission screen. The After hook calls the app's onDestroy
 * so pollers started by a login end with the test.
 */
package com.garrovik.mobileapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Process;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garrovik.mobileapp.gui.AboutActivity;
import com.garrovik.mobileapp.gui.LoginActivity;
import com.garrovik.mobileapp.gui.MainActivity;
import com.garrovik.mobileapp.gui.RegisterActivity;
import com.garrovik.mobileapp.gui.ResetPasswordActivity;
import com.garrovik.mobileapp.gui.SplashActivity;
import com.garrovik.mobileapp.utils.Preferences;
import com.garrovik.mobileapp.webservice.Session;
import com.velrera.commons.gui.PermissionsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

/** Jobs 1-6: the launcher path from LoginActivity, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Wraps the same application context the screens read, so values put here before a screen is
     * built are what that screen sees.
     */
    private Preferences preferences;

    @Before
    public void startServer() {
        AppHarness.startServer();
        preferences = new Preferences(AppHarness.app());
    }

    @After
    public void stopPollers() {
        ((Garrovik) AppHarness.app()).onDestroy();
    }

    @Test
    public void logInOpensMainScreen() {
        // logIn goes past the splash, grants location, signs in and returns the MainActivity the
        // login screen started.
        MainActivity main = AppHarness.logIn();
        assertNotNull(main);
        assertNotNull(Session.getInstance().token);
        // sync waits for each of the four tables to get at least one row, so seed data missing for
        // any table makes this test time out.
        AppHarness.sync();
    }

    // Job 1
    @Test
    public void firstRunShowsServerSplashAndAgreeingIsRemembered() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no "splash_agreed" stored, building the login screen is enough for it to start the
        // splash. openStarted asserts that the splash is what it started.
        SplashActivity splash = AppHarness.openStarted(login, SplashActivity.class);
        Button agree = splash.findViewById(R.id.agreeSplashTerms);
        // The agree button is waited on before the splash text is read. The text check relies on
        // the server's text being in place once agree is enabled.
        AppHarness.waitFor(agree::isEnabled);
        assertTrue(text(splash, R.id.splash_txtv).startsWith("Welcome! Pay for parking from your phone"));

        agree.performClick();
        assertTrue(splash.isFinishing());
        assertTrue(preferences.getBoolean("splash_agreed", false));
        // A second login screen, built after agreeing, starts nothing. This shows the flag is read
        // when the screen starts.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void leavingSplashByQuitOrBackQuitsApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The one splash intent is reused for both rounds: the first round presses Quit, the
        // second the back key.
        Intent toSplash = shadowOf(login).getNextStartedActivity();
        for (boolean back : new boolean[] {false, true}) {
            // Kills recorded in the previous round are cleared, so each wasKilled check sees only
            // its own round.
            ShadowProcess.clearKilledProcesses();
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup();
            Button agree = splash.get().findViewById(R.id.agreeSplashTerms);
            AppHarness.waitFor(agree::isEnabled);
            if (back) {
                splash.get().onBackPressed();
            } else {
                splash.get().findViewById(R.id.quitSplash).performClick();
            }
            // The kill is checked only after the splash has been fully torn down, so it may come
            // from the click or from that teardown.
            splash.pause().stop().destroy();
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            assertTrue(login.isFinishing());
            // Leaving without agreeing stores nothing, so the splash would show again on the next
            // start.
            assertFalse(preferences.getBoolean("splash_agreed", false));
        }
    }

    @Test
    public void rotatingSplashBeforeAgreeingKeepsApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowProcess.clearKilledProcesses();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        // recreate destroys and rebuilds the splash as a rotation does. That must not count as
        // leaving, so neither the process nor the login screen ends.
        splash.recreate();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(login.isFinishing());
    }

    // Job 2
    @Test
    public void logInAsksForLocationThenOpensMainAndRemembersCredentials() {
        preferences.putBoolean("splash_agreed", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, AppHarness.EMAIL, AppHarness.PASSWORD);
        // Remember-me is on until the user turns it off.
        assertTrue(((ToggleButton) login.findViewById(R.id.remember_me_toggle)).isChecked());
        // With no location permission held, this first click does not sign in. It starts the
        // PermissionsManager for a result.
        login.findViewById(R.id.sign_in_btn).performClick();

        PermissionsManager permissions = answerLocationRequest(login, PackageManager.PERMISSION_GRANTED);
        assertTrue(permissions.isFinishing());
        // The permission result has now reached the login screen, and this second click sends the
        // login request.
        login.findViewById(R.id.sign_in_btn).performClick();
        AppHarness.waitFor(login::isFinishing);
        assertStarted(login, MainActivity.class);
        assertEquals(AppHarness.EMAIL, Session.getInstance().login);
        assertTrue(preferences.getBoolean("remember_me", false));
        // With remember-me on, the typed email and password are stored under "login" and
        // "password". These are the keys the fingerprint tests seed by hand.
        assertEquals(AppHarness.EMAIL, preferences.getString("login"));
        assertEquals(AppHarness.PASSWORD, preferences.getString("password"));
    }

    @Test
    public void refusingLocationQuitsApp() {
        preferences.putBoolean("splash_agreed", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, AppHarness.EMAIL, AppHarness.PASSWORD);
        login.findViewById(R.id.sign_in_btn).performClick();

        PermissionsManager permissions = answerLocationRequest(login, PackageManager.PERMISSION_DENIED);
        assertTrue(permissions.isFinishing());
        // After Quit in its dialog, the permission screen answers RESULT_CANCELED. That answer
        // ends both the login screen and the process.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(permissions).getResultCode());
        assertTrue(login.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void locationRequestAsksForThePermissionNotYetHeld() {
        preferences.putBoolean("splash_agreed", true);
        // Only coarse location is held at the start, so the request must name the fine permission
        // alone. answerLocationRequest then grants both, and the manager's result reports success.
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, AppHarness.EMAIL, AppHarness.PASSWORD);
        login.findViewById(R.id.sign_in_btn).performClick();

        PermissionsManager permissions = answerLocationRequest(login, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(permissions).getLastRequestedPermission().requestedPermissions);
        assertTrue(shadowOf(permissions).getResultIntent().getBooleanExtra(PermissionsManager.PERMISSION_GRANTED, false));
    }

    @Test
    public void wrongPasswordShowsServerErrorAndStaysOnLogin() {
        LoginActivity login = startLogin();
        fill(login, AppHarness.EMAIL, "wrong-password");
        Button signIn = login.findViewById(R.id.sign_in_btn);
        signIn.performClick();
        // The toast text comes from the server's error reply, so the test waits for the round trip
        // instead of checking once.
        AppHarness.waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // The button is clickable again after the refusal, so the user can try again.
        assertTrue(signIn.isClickable());
    }

    // Job 3
    @Test
    public void fingerprintLogsInWithRememberedPassword() {
        // Remembered credentials plus an enrolled fingerprint make the login screen offer
        // fingerprint login as soon as it starts.
        ShadowFingerprintManager sensor = rememberUserAndEnrolFingerprint();

        LoginActivity login = startLogin();
        assertEquals(login.getString(R.string.remember_me_finger_auth), text(login, R.id.remember_me_txtv));
        // The latest dialog is the fingerprint prompt. A successful read logs the user in and
        // closes it.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        sensor.authenticationSucceeds();
        AppHarness.waitFor(login::isFinishing);
        assertStarted(login, MainActivity.class);
        assertFalse(ask.isShowing());
    }

    @Test
    public void oldPackageIsUninstalledFirstThenFingerprintLogsIn() {
        ShadowFingerprintManager sensor = rememberUserAndEnrolFingerprint();
        PackageInfo old = new PackageInfo();
        // An installed package with this name counts as the older app, and its presence makes the
        // login screen ask for it to be uninstalled first.
        old.packageName = "com.radicalcomputing.garrovik";
        shadowOf(AppHarness.app().getPackageManager()).installPackage(old);

        LoginActivity login = startLogin();
        // The positive button of the dialog shown at start leads to an uninstall intent started
        // for a result, which may arrive after a delay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent uninstall = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        // The package is removed before the result arrives, as a real uninstall would do, so the
        // screen finds it gone.
        shadowOf(AppHarness.app().getPackageManager()).removePackage(old.packageName);
        shadowOf(login).receiveResult(uninstall, Activity.RESULT_OK, null);
        // Only once the old package is gone does the fingerprint prompt show.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        sensor.authenticationSucceeds();
        AppHarness.waitFor(login::isFinishing);
        assertStarted(login, MainActivity.class);
    }

    // Job 4
    @Test
    public void registeringReturnsToLoginAndLogsTheNewUserIn() {
        // A fresh address each run, so the registration never meets an email the stub server
        // already knows.
        String email = "new" + System.nanoTime() + "@example.com";
        LoginActivity login = startLogin();
        login.findViewById(R.id.register_btn).performClick();
        // The intent is kept because the registration's result must be handed back to the login
        // screen under that same intent below.
        Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        fillRegistration(register, email);
        register.findViewById(R.id.register_btn).performClick();
        AppHarness.waitFor(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        // The registration's result intent carries what the login screen needs to sign the new
        // user in and open MainActivity.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        AppHarness.waitFor(login::isFinishing);
        assertStarted(login, MainActivity.class);
        assertEquals(email, Session.getInstance().login);
        assertEquals(email, preferences.getString("login"));
    }

    @Test
    public void registrationWithAnEmptyFieldIsRefusedBeforeAnyRequest() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.register_btn).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
        fillRegistration(register, "empty" + System.nanoTime() + "@example.com");
        // Every field is valid except the last name, so the refusal can only come from that empty
        // field.
        setText(register, R.id.last_name_field, "");
        Button send = register.findViewById(R.id.register_btn);
        send.performClick();
        assertEquals("Please verify the entered data.", ShadowToast.getTextOfLatestToast());
        // Sending blocks the button until the reply; a refusal never gets that far.
        assertTrue(send.isClickable());
        // settle gives a request sent by mistake time to return; the screen must still be open
        // afterwards.
        settle();
        assertFalse(register.isFinishing());
    }

    // Job 5
    @Test
    public void resetPasswordSendsRequestForTheEmail() {
        LoginActivity login = startLogin();
        // The forgot-password text view acts as a button here.
        login.findViewById(R.id.forgot_password_txtv).performClick();
        ResetPasswordActivity reset = AppHarness.openStarted(login, ResetPasswordActivity.class);
        setText(reset, R.id.email_edtx, AppHarness.EMAIL);
        reset.findViewById(R.id.reset_btn).performClick();
        AppHarness.waitFor(reset::isFinishing);
        // The toast is the password_restoration string formatted with the email that was sent.
        assertEquals(reset.getString(R.string.password_restoration, AppHarness.EMAIL), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPasswordRefusesEmptyOrInvalidEmailBeforeAnyRequest() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.forgot_password_txtv).performClick();
        ResetPasswordActivity reset = AppHarness.openStarted(login, ResetPasswordActivity.class);
        // The first click has an empty field, and the second an address with no top-level domain.
        // Each gets its own message.
        reset.findViewById(R.id.reset_btn).performClick();
        assertEquals(reset.getString(R.string.please_fill_email), ShadowToast.getTextOfLatestToast());

        setText(reset, R.id.email_edtx, "driver@example");
        reset.findViewById(R.id.reset_btn).performClick();
        assertEquals(reset.getString(R.string.email_is_invalid), ShadowToast.getTextOfLatestToast());
        // A request would bring the server's refusal or close the screen.
        settle();
        // The invalid-email toast is still the latest after settling, so no server reply replaced
        // it.
        assertEquals(reset.getString(R.string.email_is_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());
    }

    // Job 6
    @Test
    public void aboutShowsTheAppDescription() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.about_btn).performClick();
        AboutActivity about = AppHarness.openStarted(login, AboutActivity.class);
        // Only the start of the description text is compared.
        assertTrue(text(about, R.id.about_txtv).startsWith("Pay for street, lot and garage parking"));
    }

    /** The seed user is remembered and the device has a fingerprint enrolled. */
    private ShadowFingerprintManager rememberUserAndEnrolFingerprint() {
        // These three keys are the ones a remember-me login writes, as the location test checks.
        preferences.putBoolean("remember_me", true);
        preferences.putString("login", AppHarness.EMAIL);
        preferences.putString("password", AppHarness.PASSWORD);
        // Every device condition a fingerprint check can read is set here: the system feature,
        // detected hardware, one enrolled fingerprint and the USE_FINGERPRINT permission.
        shadowOf(AppHarness.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(AppHarness.app().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        return sensor;
    }

    private LoginActivity startLogin() {
        // Skips the splash and grants location ahead of time, so this login screen neither opens
        // the splash nor asks for permission on sign-in.
        preferences.putBoolean("splash_agreed", true);
        AppHarness.grantLocation();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Runs the PermissionsManager the login started, answers the system's dialog and hands its result back. */
    private static PermissionsManager answerLocationRequest(LoginActivity login, int answer) {
        // Reading the next started-for-result intent consumes it, so a later read on the login
        // screen sees only activities started after this one.
        Intent ask = shadowOf(login).getNextStartedActivityForResult().intent;
        PermissionsManager permissions = Robolectric.buildActivity(PermissionsManager.class, ask).setup().get();
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The permissions are granted before the callback runs, so any check the manager makes
            // afterwards agrees with the answer passed in.
            AppHarness.grantLocation();
        }
        int[] results = new int[asked.length];
        // Every permission asked for gets the same answer.
        java.util.Arrays.fill(results, answer);
        permissions.onRequestPermissionsResult(shadowOf(permissions).getLastRequestedPermission().requestCode, asked, results);
        if (answer != PackageManager.PERMISSION_GRANTED) {
            // Refused for good: the manager offers the settings or Quit.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        // The manager's result code and intent are passed back to the login screen as its
        // onActivityResult would receive them.
        shadowOf(login).receiveResult(ask, shadowOf(permissions).getResultCode(), shadowOf(permissions).getResultIntent());
        return permissions;
    }

    private static void fill(LoginActivity login, String email, String password) {
        setText(login, R.id.email_edtx, email);
        setText(login, R.id.password_edtx, password);
    }

    private static void fillRegistration(RegisterActivity register, String email) {
        setText(register, R.id.email_field, email);
        setText(register, R.id.password_field, "secret12");
        setText(register, R.id.confirm_pass_field, "secret12");
        setText(register, R.id.first_name_field, "Nora");
        setText(register, R.id.last_name_field, "New");
        setText(register, R.id.phone_part_1_field, "415");
        setText(register, R.id.phone_part_2_field, "555");
        setText(register, R.id.phone_part_3_field, "0199");
        setText(register, R.id.licence_plate_field, "5NEW123");
        setText(register, R.id.licence_state_field, "CA");
        setText(register, R.id.licence_nickname_field, "Car");
    }

    private static void setText(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertStarted(Activity from, Class<? extends Activity> type) {
        // getNextStartedActivity consumes the recorded intent, so asserting twice for one start
        // fails on the second call.
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** Gives a stray request time to come back, then runs what it posted. */
    private static void settle() {
        try {
            // The real sleep lets a worker thread's reply arrive. waitFor with an always-true
            // condition then idles the looper 200 ms so the callbacks it posted run.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        AppHarness.waitFor(() -> true);
    }
}
