/*
 * Checks the permits and passes screen under Robolectric: how permit rows draw days and times,
 * that a contract pass opens parking and a plain pass shows a QR code, and that buying a pass
 * reloads the list or offers wallet setup when no card is on file. Each test logs in on its own
 * and reaches the screens by clicking buttons, polling with AppHarness.waitFor until lists fill.
 * The row helper finds list items by type and predicate and returns the view the adapter draws for
 * them, so assertions read the same views a user sees. openPassesList feeds a simulated GPS fix
 * before pressing Buy and finds the shown dialog by its class name.
 */
package com.garrovik.mobileapp;

import static com.garrovik.mobileapp.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garrovik.mobileapp.data.ClientPassTypesGson;
import com.garrovik.mobileapp.data.PassTypeGson;
import com.garrovik.mobileapp.data.PermitAndPassGson;
import com.garrovik.mobileapp.data.WalletInfoGson;
import com.garrovik.mobileapp.gui.MainActivity;
import com.garrovik.mobileapp.gui.ParkingFragment;
import com.garrovik.mobileapp.gui.WalletSetupFragment;
import com.garrovik.mobileapp.webservice.Session;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

/** Jobs 25 and 26: the user's permits and passes, and buying a pass. */
@RunWith(RobolectricTestRunner.class)
public class PassesTest {

    @Test
    public void permitsShowDaysAndHoursAndContractPassOpensParking() {
        MainActivity main = AppHarness.logIn();
        AppHarness.sync();
        ListView permits = openPermits(main);
        View plain = row(permits, PermitAndPassGson.class, p -> p.id == 502);
        int orange = main.getResources().getColor(R.color.orange_color);
        // Permit 502 is drawn with its Friday cell in orange and its Saturday cell in gray.
        assertEquals(orange, color(plain, R.id.friday_lyt));
        assertEquals(main.getResources().getColor(R.color.gray_color), color(plain, R.id.saturday_lyt));
        View contract = row(permits, PermitAndPassGson.class, p -> p.id == 501);
        // Contract permit 501 covers the whole day, shown as a start line and an end line.
        assertEquals("12:00 AM\n11:59 PM", text(contract, R.id.time_txtv));

        // Clicking the contract pass row opens the parking fragment in permit mode.
        contract.performClick();
        AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_layout)
                instanceof ParkingFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.park_with_permit_txtv).getVisibility());
    }

    @Test
    public void plainPassShowsQrCodeOfItsId() throws Exception {
        MainActivity main = AppHarness.logIn();
        row(openPermits(main), PermitAndPassGson.class, p -> p.id == 502).performClick();
        // Called with a condition that is already true, so the harness's wait is passed through
        // once before the dialog is read.
        AppHarness.waitFor(() -> true);
        // The QR dialog's view is the ImageView itself.
        ImageView qr = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        Bitmap image = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The bitmap's ARGB pixels are copied into ZXing's luminance source and binarizer so the
        // image is decoded as a scanner would read it.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        BinaryBitmap scanned = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        // The code carries the pass id after an mPay: prefix.
        assertEquals("mPay:502", new QRCodeReader().decode(scanned).getText());
    }

    @Test
    public void leavingAndReturningWhileTheListLoadsLeavesNoProgressDialog() {
        MainActivity main = AppHarness.logIn();
        main.findViewById(R.id.passbook_btn).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // The user leaves the app and comes back before the list arrives.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Runs the full pause, stop, restart, start and resume cycle in framework order while the
        // permit request is still pending.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        ListView permits = main.findViewById(R.id.permits_listv);
        AppHarness.waitFor(() -> permits.getAdapter().getCount() > 0);
        // Passes only once no shown ProgressDialog is still on screen after the list has arrived.
        AppHarness.waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void buyingPassFromClientListReloadsPermits() {
        MainActivity main = AppHarness.logIn();
        AppHarness.sync();
        // With a card on file the purchase goes through instead of offering wallet setup.
        AppHarness.waitFor(() -> Session.getInstance().isCreditCardFilled());
        ListView permits = openPermits(main);
        Dialog passes = openPassesList(main);
        ListView list = passes.findViewById(R.id.passes_list);
        // Waits for pass type 22 in the first list the dialog loads.
        AppHarness.waitFor(() -> row(list, PassTypeGson.class, t -> t.id == 22) != null);

        // Browse switches the list to clients; choosing the Mission Lot Operator client lists its
        // pass types, from which pass 22 is picked and the purchase confirmed.
        passes.findViewById(R.id.browse_pass_btn).performClick();
        row(list, ClientPassTypesGson.class, c -> "Mission Lot Operator".equals(c.name)).performClick();
        row(list, PassTypeGson.class, t -> t.id == 22).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Predicate<PermitAndPassGson> bought = p -> "Lunch Hour Permit".equals(p.name);
        AppHarness.waitFor(() -> row(permits, PermitAndPassGson.class, bought) != null);
        // The pass dialog closes after the purchase.
        assertFalse(passes.isShowing());
        assertEquals("12:00 PM\n01:30 PM", text(row(permits, PermitAndPassGson.class, bought), R.id.time_txtv));
    }

    @Test
    public void buyingWithoutCardOffersWalletSetup() {
        MainActivity main = AppHarness.logIn();
        AppHarness.waitFor(() -> Session.getInstance().walletInfoGson != null);
        // Replaces the session wallet with an empty one so the purchase finds no card.
        Session.getInstance().walletInfoGson = new WalletInfoGson(); // no card on file
        openPermits(main);
        Dialog passes = openPassesList(main);
        ListView list = passes.findViewById(R.id.passes_list);
        AppHarness.waitFor(() -> list.getAdapter().getCount() > 0);
        // Taps the first pass in the list and confirms the purchase.
        list.getAdapter().getView(0, null, list).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> true);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The wallet offer names its positive button Add.
        assertEquals("Add", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_layout)
                instanceof WalletSetupFragment);
    }

    private static ListView openPermits(MainActivity main) {
        main.findViewById(R.id.passbook_btn).performClick();
        // Waits first for the permits view to exist and then for its adapter to hold items.
        AppHarness.waitFor(() -> main.findViewById(R.id.permits_listv) != null);
        ListView permits = main.findViewById(R.id.permits_listv);
        AppHarness.waitFor(() -> permits.getAdapter().getCount() > 0);
        return permits;
    }

    /** The pass list dialog, opened by the Buy button at a San Francisco position. */
    private static Dialog openPassesList(MainActivity main) {
        LocationManager manager = main.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.787);
        here.setLongitude(-122.399);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Simulating a GPS fix at that position before Buy is pressed places the user in San
        // Francisco.
        shadowOf(manager).simulateLocation(here);
        main.findViewById(R.id.buy_pass).performClick();
        // Takes the first showing dialog whose simple class name is PassesListDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getClass().getSimpleName().equals("PassesListDialog") && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no pass list");
    }

    /** The row of the first item matching, as the list's adapter draws it. */
    private static <T> View row(ListView list, Class<T> type, Predicate<T> wanted) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (type.isInstance(item) && wanted.test(type.cast(item))) {
                // getView is given no recycled view, so it builds a fresh row that is not attached
                // to the list.
                return list.getAdapter().getView(i, null, list);
            }
        }
        // null when no item matches, which lets waitFor poll until a row appears.
        return null;
    }

    private static int color(View row, int id) {
        // Reads the cell background as a plain ColorDrawable; any other drawable raises
        // ClassCastException.
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }
}
