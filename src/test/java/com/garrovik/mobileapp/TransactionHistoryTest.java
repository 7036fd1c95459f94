/*
 * These Robolectric tests check the transaction history screen against a stub server. Each test
 * logs in through AppHarness and uses call() to create server-side activity. The first test
 * creates a wallet parking, a shop purchase, a validation on that parking and a pass. It opens the
 * list, compares the title colours of the parking and shop rows, taps each row and checks the
 * receipt popup, then follows the photo button into ImageViewerActivity. The second test stores
 * old local rows, sets a 7-day retention and runs TransactionsUpdater to see which rows survive.
 */
package com.garrovik.mobileapp;

import static com.garrovik.mobileapp.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrovik.mobileapp.data.ActiveParking;
import com.garrovik.mobileapp.data.Transaction;
import com.garrovik.mobileapp.gui.ImageViewerActivity;
import com.garrovik.mobileapp.gui.MainActivity;
import com.garrovik.mobileapp.utils.Preferences;
import com.garrovik.mobileapp.webservice.CurrentParkingUpdater;
import com.garrovik.mobileapp.webservice.Session;
import com.garrovik.mobileapp.webservice.TransactionsUpdater;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import java.util.function.Predicate;

/** Job 24: the transaction history, its receipts and its retention window. */
@RunWith(RobolectricTestRunner.class)
public class TransactionHistoryTest {

    @Test
    public void tappingEachKindOfRowOpensItsReceipt() throws Exception {
        MainActivity main = AppHarness.logIn();
        AppHarness.sync();
        // The parking session id comes from startparking.parking_session in the reply, and the
        // later redeem and row lookups match on it.
        int session = call("startparking", "parking_zone", "1", "type", "wallet", "duration_in_minutes", "60",
                "license_plate", "7ABC123", "license_state", "CA")
                .getAsJsonObject("startparking").get("parking_session").getAsInt();
        call("shop", "code", "SHOP-COFFEE-450");
        call("redeem", "code", "COFFEE100", "parking_session", Integer.toString(session));
        call("buy_pass", "id", "12");
        new CurrentParkingUpdater(main).run();
        // The local ActiveParking is saved only after the controller knows this session.
        AppHarness.waitFor(() -> Session.getInstance().getActiveParkingController().findActiveParkingBySession(session) != null);
        // a photo taken on the parking's receipt earlier
        ActiveParking parked = new ActiveParking();
        parked.parkingSession = session;
        parked.save();
        parked.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        main.findViewById(R.id.transactions_btn).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.transaction_listv) != null);
        ListView list = main.findViewById(R.id.transaction_listv);
        // The test waits only for the pass row and this session's validation row; after that, the
        // parking and shop rows are looked up without waiting.
        AppHarness.waitFor(() -> row(list, t -> "pass".equals(t.type)) != null
                && row(list, t -> "validation".equals(t.type) && t.uid == session) != null);

        View parking = row(list, t -> "wallet_parking".equals(t.type) && t.uid == session);
        View shop = row(list, t -> "shop".equals(t.type));
        // The parking row's title should be drawn in green_color and the shop row's title in
        // gray_color.
        int green = main.getResources().getColor(R.color.green_color);
        assertEquals(green, ((TextView) parking.findViewById(R.id.parking_title_txtv)).getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.gray_color),
                ((TextView) shop.findViewById(R.id.parking_title_txtv)).getCurrentTextColor());

        shop.performClick();
        assertEquals("Corner Coffee", text(popup(), R.id.vendor_txtv));
        // A shop receipt has no validate_lyt at all, not merely a hidden one.
        assertNull(popup().findViewById(R.id.validate_lyt));
        row(list, t -> "validation".equals(t.type) && t.uid == session).performClick();
        assertEquals("1001", text(popup(), R.id.parking_zone_txtv));
        row(list, t -> "pass".equals(t.type)).performClick();
        assertEquals("Weekday Day Pass", text(popup(), R.id.pas_type_name));
        // This pass receipt keeps its used-pass section in the layout, but as GONE.
        assertEquals(View.GONE, popup().findViewById(R.id.used_pass_section).getVisibility());
        parking.performClick();
        assertEquals(Integer.toString(session), text(popup(), R.id.session_id));

        // The camera permission is granted before the click, and the test then expects
        // ImageViewerActivity to be started with its image visible.
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.CAMERA);
        popup().findViewById(R.id.add_photo_btn).performClick();
        ImageViewerActivity viewer = AppHarness.openStarted(main, ImageViewerActivity.class);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void updaterDropsRowsOlderThanRetentionDays() throws Exception {
        MainActivity main = AppHarness.logIn();
        call("shop", "code", "SHOP-COFFEE-450"); // the server's reply must not be empty
        // The retention choice is stored as the id of the 7-day toggle.
        new Preferences(main).putInt("storing_transaction_pref", R.id.days_7_tog);
        // Row -101 is 10 days old and row -102 is 3 days old, so with a 7-day window only -101 is
        // past it.
        storedRow(-101, 10);
        storedRow(-102, 3);

        new TransactionsUpdater(main).run();
        AppHarness.waitFor(() -> Transaction.getById(-101) == null);
        assertNotNull(Transaction.getById(-102));
    }

    private static void storedRow(int id, int daysAgo) {
        Transaction row = new Transaction();
        row.id = id;
        row.type = "shop";
        // For example, daysAgo 10 puts the timestamp 864,000,000 ms before now.
        row.datetimeUtc = System.currentTimeMillis() - Duration.ofDays(daysAgo).toMillis();
        row.save();
    }

    /** The list row of the newest transaction matching, as the list's adapter draws it. */
    private static View row(ListView list, Predicate<Transaction> wanted) {
        // Rows are scanned in adapter order and the first match is returned, or null if none
        // matches. getView is given no view to reuse, so it builds a fresh row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (wanted.test((Transaction) list.getAdapter().getItem(i))) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    private static View popup() {
        AppHarness.waitFor(() -> true);
        // The latest popup window is read, so a call made after a click sees that click's receipt.
        return shadowOf(AppHarness.app()).getLatestPopupWindow().getContentView();
    }

    /** Sends an action to the stub server with the session's token, as the app's requests do. */
    static JsonObject call(String action, String... params) throws Exception {
        // Only the values in params are URL-encoded; the action, the token and the names go in as
        // they are. For example, call("shop", "code", "SHOP-COFFEE-450") sends
        // action=shop&token=…&code=SHOP-COFFEE-450.
        StringBuilder query = new StringBuilder("action=" + action + "&token=" + Session.getInstance().token);
        // params holds name/value pairs, so an odd count fails on params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        URL url = new URL(Garrovik.getServerUri() + "?" + query);
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonObject reply = JsonParser.parseReader(in).getAsJsonObject();
            // Any result other than "1" fails the test, with the whole reply as the message.
            assertEquals(reply.toString(), "1", reply.get("result").getAsString());
            return reply;
        }
    }
}
