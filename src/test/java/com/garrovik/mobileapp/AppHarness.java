package com.garrovik.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrovik.mobileapp.gui.LoginActivity;
import com.garrovik.mobileapp.gui.MainActivity;
import com.garrovik.mobileapp.utils.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.activeandroid.query.Select;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.garrovik.mobileapp.data.ActiveParking;
import com.garrovik.mobileapp.data.ActiveParkingController;
import com.garrovik.mobileapp.data.Merchant;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.data.Rate;
import com.garrovik.mobileapp.data.ParkingSessionInfoGson;
import com.garrovik.mobileapp.data.Validate;
import com.garrovik.mobileapp.utils.webservice.Updater;
import com.garrovik.mobileapp.webservice.MerchantUpdater;
import com.garrovik.mobileapp.webservice.ParkingManager;
import com.garrovik.mobileapp.webservice.ParkingZoneUpdater;
import com.garrovik.mobileapp.webservice.RatesUpdater;
import com.garrovik.mobileapp.webservice.Session;
import com.garrovik.mobileapp.webservice.ValidationsUpdater;
import com.synerex.libs.sys.utils.webservice.RequestManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Shared steps of the job tests: the stub server, waiting on replies, and logging in through the app.
 */
public final class AppHarness {

    /**
     * The seed user; stopAllParkings looks up stored parkings by this address.
     */
    public static final String EMAIL = "driver@example.com";
    public static final String PASSWORD = "park1234";

    /**
     * Kept so the next logIn can destroy the previous test's app and stop its pollers.
     */
    private static Garrovik lastApp;

    private AppHarness() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void startServer() {
        StubServer.startOnce();
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds: replies arrive from
     * worker threads, and the app's observers deliver their signals with a delay.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 s of wall time. The looper clock moves 200 ms a round on its own, so
        // delayed posts fall due faster than real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The main looper is paused in tests: without idleFor, posted and delayed work never
            // runs and replies never reach the UI.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Checked only after a round has run, so even a condition that is already true runs
            // one 200 ms round first.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Real time for worker threads to bring replies; idling alone does not wait for
                // them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The activity the given one started last, built and shown. */
    public static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        // Takes the intent off the queue, so each started activity is checked once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, as the system would.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Logs the seed user in through LoginActivity, as the app's start does, and opens MainActivity. */
    public static MainActivity logIn() {
        return logIn(EMAIL, PASSWORD);
    }

    public static MainActivity logIn(String email, String password) {
        // Starts the server only once, so logins in later tests reuse it.
        startServer();
        // The previous test's pollers would otherwise keep writing into this test's tables.
        if (lastApp != null) {
            lastApp.onDestroy();
        }
        lastApp = (Garrovik) app();
        // Set before LoginActivity starts, so it does not open the splash screen first.
        new Preferences(app()).putBoolean("splash_agreed", true);
        // Granted in advance, so pressing sign-in sends the login instead of asking for the
        // permission.
        grantLocation();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email_edtx)).setText(email);
        ((EditText) login.findViewById(R.id.password_edtx)).setText(password);
        login.findViewById(R.id.sign_in_btn).performClick();
        // Login finishes only on success. A refused login leaves it open, and this times out after
        // 15 s.
        waitFor(() -> login.isFinishing());
        return openStarted(login, MainActivity.class);
    }

    /** The text of the TextView with that id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Fills the local tables as the scheduler's updaters do, in their order, waiting for each. */
    public static void sync() {
        // Each updater must leave its table non-empty, or the wait times out.
        syncTable(new RatesUpdater(app()), Rate.class);
        syncTable(new ParkingZoneUpdater(app()), ParkingZone.class);
        syncTable(new MerchantUpdater(app()), Merchant.class);
        syncTable(new ValidationsUpdater(app()), Validate.class);
    }

    private static void syncTable(Updater updater, Class<? extends Model> table) {
        updater.run();
        // A table that still has rows from an earlier sync passes at once, without waiting for
        // this run.
        waitFor(() -> !new Select().from(table).execute().isEmpty());
    }

    /**
     * One request through the app's ParkingManager, as another phone of the user would send it;
     * pairs of names and values, the action among them. The reply's session info, or null on an error.
     */
    public static ParkingSessionInfoGson parkingRequest(String... pairs) {
        HashMap<String, String> params = new HashMap<>();
        // Pairs must be even in number, or the last name has no value and this throws. A repeated
        // name keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        // A one-slot array, because the delegate cannot assign a local. It is read on the test
        // thread only after waitFor.
        Object[] reply = new Object[1];
        ParkingManager manager = new ParkingManager(app());
        manager.setDelegate(new RequestManager.Delegate() {
            @Override
            public void managerResult(HashMap<String, Object> result) {
                // The result is keyed by the action sent. If that key is missing, the slot stays
                // null and the wait times out.
                reply[0] = result.get(params.get("action"));
            }

            @Override
            public void managerError(String error, String errorNo) {
                reply[0] = error;
            }
        });
        manager.request(params);
        waitFor(() -> reply[0] != null);
        // An error string or any other value comes back as null.
        return reply[0] instanceof ParkingSessionInfoGson ? (ParkingSessionInfoGson) reply[0] : null;
    }

    /** Stops the user's parkings the app knows of: the server keeps them across tests, and the app shows three at most. */
    public static void stopAllParkings() {
        ActiveParkingController controller = Session.getInstance().getActiveParkingController();
        // A set, so a session known both to the controller and to a stored row is stopped once.
        Set<Integer> sessions = new HashSet<>();
        if (controller.getActiveParkings() != null) {
            sessions.addAll(controller.getActiveParkings().keySet());
        }
        for (ActiveParking row : ActiveParking.getByLogin(EMAIL)) {
            sessions.add(row.parkingSession);
        }
        for (int id : sessions) {
            // An error reply also ends the wait, so sessions the server has already ended do not
            // stall here.
            parkingRequest("action", "stopparking", "parking_session", Integer.toString(id));
        }
        // Clears the controller and the table, so the next test starts with no parkings.
        controller.refreshActiveParkings(new HashMap<>());
        new Delete().from(ActiveParking.class).execute();
    }
}
